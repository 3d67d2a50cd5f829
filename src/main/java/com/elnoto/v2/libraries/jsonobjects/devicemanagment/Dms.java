package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A device management system that the agent reads devices from.
 */
public class Dms extends Component {
}
