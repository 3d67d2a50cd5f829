package com.elnoto.v2.discovery.linux;

import com.elnoto.libraries.utils.Executor;

public class RunnerUtil {

    /**
     * @return the ARP table of this host, as arp -a prints it (addresses not resolved to names)
     */
    public static String getArp() {
        // -n prints addresses without resolving them to names, so the call does not wait on DNS.
        return Executor.Exec("arp -an");
    }
}
