package com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A sensor of an access-control device, such as a door.
 */
public class ACSensor extends Component {
}
