package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class SystemInfo {

    /**
     * @return the local processes by pid, each with its working directory where the OS shows it (/proc), else empty
     */
    public Map<Long, ProcessItem> getProcessListAsMapOfPidToProcessItem() {
        final Map<Long, ProcessItem> pidToProcessItem = new HashMap<>();
        ProcessHandle.allProcesses().forEach(process -> {
            String cwd = "";
            try {
                // This fails without the right to read another user's process. Such a process
                // still gets an entry, with an empty directory.
                cwd = Files.readSymbolicLink(Paths.get("/proc", String.valueOf(process.pid()), "cwd")).toString();
            } catch (IOException | UnsupportedOperationException e) {
                // not shown by this OS
            }
            // Keyed by pid, so each process appears once.
            pidToProcessItem.put(process.pid(), new ProcessItem(cwd));
        });
        return pidToProcessItem;
    }
}
