/*
 * A storage volume component whose partitions are kept in a mutable list that is returned directly
 * to callers.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.ArrayList;
import java.util.List;

public class Volume extends Component {
	private final List<Partition> partitions = new ArrayList<>();

	public List<Partition> getPartitions() {
		return partitions;
	}
}
