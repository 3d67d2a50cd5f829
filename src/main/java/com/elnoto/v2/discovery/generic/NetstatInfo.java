package com.elnoto.v2.discovery.generic;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

@ApplicationScoped
public class NetstatInfo {

    /**
     * @return the TCP connections of this host: netstat -ano on Windows, netstat -tanp elsewhere
     */
    public List<NetstatItem> getNetstatInfo() {
        final boolean windows = SystemUtils.IS_OS_WINDOWS;
        final List<NetstatItem> nsItems = new ArrayList<>();
        for (String line : Executor.Exec(windows ? "netstat -ano" : "netstat -tanp").split("\\R")) {
            // Windows: Proto Local Foreign State PID; Linux: Proto Recv-Q Send-Q Local Foreign State PID/Program
            final String[] cols = line.trim().split("\\s+");
            // Skips header lines and UDP rows. The case is lowered first, so TCP, tcp6 and TCPv6
            // all pass.
            if (cols.length < (windows ? 5 : 7) || !cols[0].toLowerCase().startsWith("tcp")) {
                continue;
            }
            // These indexes follow the column orders given in the comment above.
            final String foreign = cols[windows ? 2 : 4];
            final String pidAndName = cols[windows ? 4 : 6];
            try {
                nsItems.add(new NetstatItem(Long.parseLong(StringUtils.substringBefore(pidAndName, "/")),
                        InetAddressUtils.forString(StringUtils.substringBeforeLast(foreign, ":").replaceAll("[\\[\\]]", "")),
                        Long.parseLong(StringUtils.substringAfterLast(foreign, ":")), cols[windows ? 3 : 5], StringUtils.substringAfter(pidAndName, "/")));
            } catch (NumberFormatException | UnknownHostException e) {
                // a listening socket, or a connection whose process is not shown
            }
        }
        return nsItems;
    }
}
