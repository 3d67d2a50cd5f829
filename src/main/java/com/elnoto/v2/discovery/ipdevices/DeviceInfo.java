package com.elnoto.v2.discovery.ipdevices;

import com.cysalio.tools.ProcessTools;
import com.cysalio.utils.UdpCameraServiceFactory;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.jsonobjects.TcpAndUdpStreamData;
import com.elnoto.libraries.threading.ExtraInfoRunnable;
import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.discovery.generic.NetworkInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.discovery.linux.RunnerUtil;
import com.elnoto.v2.discovery.managment.AcmsFactory;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.discovery.vms.OnssiSeetecV5Info;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Vms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.ACSensor;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.naming.OperationNotSupportedException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Base class for discovery of one device type. Subclasses decide which MACs belong to the type,
 * how devices are created, which DMS factory applies and where the undetected process list is
 * kept.
 */
public abstract class  DeviceInfo<T extends IPDevice> {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(DeviceInfo.class.getName());

    private static CameraDetailService detailService;
   /**
    * Netstat connections create devices only on these remote TCP ports, unless any port is
    * allowed.
    */
   private static final long[] ALLOWED_TCP_PORTS = {80,554,49400};
    
    private static final Set<Long> ALLOWED_TCP_PORTS_SET = new HashSet<Long>();

    /**
     * This latency is recorded for devices that did not answer a ping.
     */
    private static final double FAIL_PING_VALUE = -1.0;
    private static final int ONLINE_UDP_THRESHOLD = 20000;
    private static final int NUM_MATCH_FOR_TRUNCATE = 30; // how many matches to keep
    private static final int TOO_MANY_TO_SORT = 2000; // if there are this many, just grab one instead of sorting first (for speed)

    @Inject private RAConfigService                      configService;
    @Inject private NetworkInfo                             networkInfo;
    @Inject private SystemInfo                              systemInfo;
    @Inject private ProcessTools                            procTools;
    @Inject private AcmsFactory                             acmsFactory;
    @Inject private NetstatInfo                             netstatInfo;
    @Inject private VmsFactory vmsFactory;
    @Inject private RAConfigService                      configUtils;
    @Inject private ManufacturerDao                         manufacturerDao;
    @Inject private Instance<OnssiSeetecV5Info>             onssiSeetecV5Info;

    /**
     * Only lowercase hex digits are matched in the MAC. Group 1 is the IP and group 2 is the MAC,
     * for both patterns.
     */
    private static final String WINDOWS_ARP_REGEX = "([\\d\\.]+)\\s+([\\da-f\\-]{17})";
    private static final Pattern WINDOWS_ARP_REGEX_PATTERN;
    private static final String LINUX_ARP_REGEX = ".+ \\(([\\d\\.]+)\\) at ([\\da-f:]{17})";
    private static final Pattern LINUX_ARP_REGEX_PATTERN;

    static {
        for (long v : ALLOWED_TCP_PORTS) {
            ALLOWED_TCP_PORTS_SET.add(v);
        }

        WINDOWS_ARP_REGEX_PATTERN = Pattern.compile(WINDOWS_ARP_REGEX);
        LINUX_ARP_REGEX_PATTERN = Pattern.compile(LINUX_ARP_REGEX);
    }

    private static final String LOG_NAME = "Device Info";

    /**
     * Basic implementations may be made of this but specific subclasses will need to implement this differently obviously
     * @param ip    The MAC address that may or may not be recognized by this device type
     * @return      boolean indicating whether that MAC address is of this device type
     */
    protected abstract boolean isDetectedViaMAC(final MacAddress ip);

    /**
     * implement this for a specific classtype
     */
    protected abstract IPDevice createNewDevice(final InetAddress ip);

    /**
     * Override this and return the correct DmsFactory class for your device type
     */
    protected abstract DmsFactory getDmsFactory();

    public abstract List<String> getStaticUndetectedProcList();

    protected abstract void setStaticUndetectedProcList(List<String> procList);
    /**
     * The entry format must stay the same as the string tested in joinNetstatData, or duplicates
     * are no longer detected.
     */
    protected void addToStaticUndetectedProcList(final InetAddress host, final String procName) {
        this.setStaticUndetectedProcList(GeneralUtils.<String>initList(this.getStaticUndetectedProcList()));
        this.getStaticUndetectedProcList().add(host + " - " + procName);
    }

    /**
     * This method joins an IPDevices data to ARP table entries
     *
     * if a DMS detects this as one of its Vnns, we should not list it as a basic camera, so allow it to make new cams if and only if 
     *  no cams detected from true DMS(non-level-0 check method detection)
     *
     * @param ipToDeviceMap map of IP Address device
     * @param canAddDevices -- only if no cams detected from true DMS should we automatically add a device, we still basically want to know some info about non-cams regardless 
     * @throws OperationNotSupportedException
     */
    protected void joinArpData(final Map<InetAddress, T> ipToDeviceMap, final boolean canAddDevices) throws OperationNotSupportedException {

        Matcher m;
        if (SystemUtils.IS_OS_LINUX) {
            final String arpText = RunnerUtil.getArp();
            m = LINUX_ARP_REGEX_PATTERN.matcher(arpText);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            final String arpText = Executor.Exec("arp -a");
            m = WINDOWS_ARP_REGEX_PATTERN.matcher(arpText);
        }  else {
            // getDevices catches this exception, so on other operating systems the ARP joins are
            // skipped and discovery continues.
            throw new OperationNotSupportedException();
        }

        // go through arp -a table, looking for records associate with IP addresses of a video network device.
        while (m.find()) {
            InetAddress ip = null;
            try {
                // When the address cannot be parsed, ip stays null. Such a row can then only match
                // an entry keyed by null and never creates a device.
                ip = InetAddressUtils.forString(m.group(1));
                
            } catch (UnknownHostException e) {
                log.error("Could not get InetAddress for " + m.group(1), e);
            }
            // Windows MACs are dash-separated. They are rewritten to the colon form, so both
            // platforms store the same format.
            final String MAC = m.group(2).replace("-", ":");

            // If the device entry is already in our map we should add the MAC address detected in the ARP table to our ip device's.
            if (ipToDeviceMap.containsKey(ip)) {
                if (ipToDeviceMap.get(ip).getMacAddr() == null) {
                    ipToDeviceMap.get(ip).setMacAddr(MAC);
                }

                ipToDeviceMap.get(ip).addDetectMethods("ARP");

            } else {

        /*
         * For LevelZero support:
         * If the Search for an IP by its [Manufacturer's MAC Address Prefix] IS recognized by this DeviceInfo
         * Then we presume this is a VMS device, and we create an IPDevice representing it.
         */
                if (isDetectedViaMAC(new MacAddress(MAC)) && canAddDevices == true) {

                    // precaution, if IP somehow is null
                    if(ip != null && !InetAddressUtils.isAutoconfigured(ip)) {

                        IPDevice newDevice = createNewDevice(ip);

                        newDevice.setMacAddr(MAC);
                        newDevice.addDetectMethods("RECOGARP");
                        newDevice.setOnline(false);
                        ipToDeviceMap.put(ip, (T) newDevice);
                    }
                }
            }
        }
    }

    /**
     * Entry point for gathering device data; the actual gathering is done by getDeviceInfoChild in the subclass.
     *
     * @return a Map<InetAddress, T> indicating an IP address and the belonging device service
     */
    public Map<InetAddress, T>      getDeviceInfo(final List<? extends DmsClass> detectedVmsList) {

        // This only times the subclass's gathering. getDeviceInfoChild does all the work.
        final RuntimeService runtimeService = new RuntimeService(true, true);

        log.debug("Getting Device info");

        final Map<InetAddress, T> devices = getDeviceInfoChild(detectedVmsList);

        runtimeService.checkpoint(this.getClass().getSimpleName() + " device grab runtime");

        return devices;
    }

    /**
     * the bulk of the work is done here
     */
    protected abstract Map<InetAddress, T> getDeviceInfoChild(final List<? extends DmsClass> detectedVmsList);

    /**
     * This method will gather device data given a list of vms objects that relate to specific vms types
     * @return A Map<InetAddress, T> that maps the IP address to the Device Object.
     */
    protected Map<InetAddress, T> getDevices(final List<? extends DmsClass> detectedVmsList) {

        final RuntimeService runtimeService = new RuntimeService();
        runtimeService.startTimer(LOG_NAME);

        // setup a IP and camera map so that lookups are supposedly faster
        Map<InetAddress, T> ipToDeviceMap = new HashMap<>();

        // Each VMS should be grabbed for data in order to reflect specific device data.
        // Typically, each Device data grab should be fault tolerant.
        // If a single get-data request fails, it should not prevent furthur grabs to process.

        // TODO: account for gathering device data from multiple VMS grabs.
        boolean level0Support = false;
        
        
        // Each DMS fills the shared map. A failing DMS is logged and skipped, so the rest are
        // still queried.
        for (DmsClass vms : detectedVmsList) {

            try {

            	vms.getDeviceDataFromDms(ipToDeviceMap);

            } catch (Exception e) {
                log.error("Vms crashed", e);
            }
        }

        // Only the exact string "true" for forceLevel0Support enables level 0 support. A missing
        // parameter leaves it off.
        if(GeneralUtils.nullSafeEquals(configUtils.getCustomAgentParamsAsMap().get("forceLevel0Support"), "true")) {
            log.info("Level0Support is requested!");
            level0Support = true;
        }

        // When the DMSes found nothing and level 0 support is off, discovery stops here with an
        // empty map, before any ARP or netstat work. This return lives inside the loop, so an
        // empty detectedVmsList never returns early. It carries on with canAddDevices false.
        if(ipToDeviceMap.isEmpty()) {
            for (DmsClass vms : detectedVmsList) {

                if(level0Support == false) {
                    
                    log.info("level0Support is turned off!");
                    log.info("No devices detected because default level0Support disallows fallback for " + vms.getClassName());
                    
                    return new HashMap<>();
                } else {
                    log.info("level0Support is turned on!");
                }
            }
        }

        // This runs before the ARP and netstat joins, so only devices reported by a DMS are tagged
        // "DMS".
        for(T dmsDevice : ipToDeviceMap.values()) {
            dmsDevice.addDetectMethods("DMS");
        }

        runtimeService.printTime(LOG_NAME, "After getDmsDeviceData");

        // capture any devices that may have responded to ARP within the network
        // note: joinArpData will add additional debug strings (going off ARP table)

        boolean canAddDevices = (ipToDeviceMap.isEmpty() && level0Support);
        
        log.info("Number of devices from DMSes: " + ipToDeviceMap.size());
        log.info("canAddDevices " + canAddDevices);
        
        try {
            joinArpData(ipToDeviceMap, canAddDevices);

        } catch(final Exception ex) {
            log.error("arp device exception", ex);
        }

        runtimeService.printTime(LOG_NAME, "After joinArpData");

        try {
            joinNetstatData(ipToDeviceMap, canAddDevices);
            
        } catch(final Exception ex) {
            log.error("Error joining netstat", ex);
        }

        runtimeService.printTime(LOG_NAME, "After joinNetstatData");

        // Now add latency for the devices that exist
        try {
            addLatency(ipToDeviceMap);
            
        } catch(final Exception ex) {
            log.error("Error adding latency", ex);
        }

        runtimeService.printTime(LOG_NAME, "After addLatency");

        /** Now that we have joined the netstat and arp data, we need to join arp data to see if an IP has no MAC Address, but is found online */
        try {
            // The pings sent by addLatency make the OS resolve the MACs of reachable local hosts.
            // This second read of the ARP table can fill in MACs that were absent on the first
            // pass.
            joinArpData(ipToDeviceMap, canAddDevices);
            
        } catch(final Exception ex) {
            log.error("arp2 device exception", ex);
        }

        runtimeService.printTime(LOG_NAME, "After joinArpData2");

        // Now add bitrates for the devices that exist
        ipToDeviceMap = grabTrafficStats(ipToDeviceMap);

        runtimeService.printTime(LOG_NAME, "After grabTrafficStats");

        // get manufacturer
        for (T device:ipToDeviceMap.values()) {
            if(device.getManufacturer()==null && device.getMacAddr()!=null) {
                try {
                    final Manufacturer manufacturer = manufacturerDao.getManufacturer(new MacAddress(device.getMacAddr()));
                    if(manufacturer != null) {
                        device.setManufacturer(manufacturer.name);
                    }
                } catch (Exception e) {
                    // don't care
                }
            }
        }

        // determine if online or not
        ipToDeviceMap = determineOnline(ipToDeviceMap);

        runtimeService.printTime(LOG_NAME, "After settingIsOnline, manufacturer, etc");
        log.info("Number of devices from DMS at the end of DeviceInfo: " + ipToDeviceMap.size());

        return ipToDeviceMap;
    }

    /**
     * Runs gathering network statistics from devices in the map, routines from getDevices
     * @return map of IP address to device, or null if no devices were given
     */
    public Map<InetAddress, T>      getStatsNeededForOfflineCheck(final Collection<T> ipDevices) {

        // Both null and empty input give null rather than an empty map.
        if(ipDevices==null || ipDevices.isEmpty()) return null;

        Map<InetAddress, T> ipToDeviceMap = new HashMap<>();

        for(T device : ipDevices) {
            // Devices are keyed by IP. If two devices share an IP, the later one replaces the
            // earlier.
            ipToDeviceMap.put(device.getIpAddr(), device);
        }

        // canAddDevices is false, so this pass only adds data to the given devices and never
        // creates new ones.
        joinNetstatData(ipToDeviceMap, false);

        // Now add latency for the devices that exist
        addLatency(ipToDeviceMap);

        // Now add bitrates for the devices that exist
        grabTrafficStats(ipToDeviceMap);

        return ipToDeviceMap;
    }
    
    /**
     * Decide if a device is online or not
     * @param deviceMap
     * @return the same map, or null if the map was null
     */
    public Map<InetAddress, T> determineOnline(Map<InetAddress, T> deviceMap) {
        
        if(deviceMap==null) return null;
        
        for (IPDevice device:deviceMap.values()) {
            if(device.getOnline() ==null || !device.getOnline()) {

                if(device.getNetstatItems() != null) {
                    for(NetstatItem nsItem : device.getNetstatItems()) {
                        String tcpState = nsItem.getState();
                        if(tcpState != null && tcpState.equals("ESTABLISHED")) {
                            device.setOnline(true);
                            break;
                        }
                    }
                }

                if(device.getOnline() == null || !device.getOnline()) {

                    // sum received and sent TCP/UDP data for the device
                    long dataSum = 0L;
                    if (device.getTcpUdpStreamData()!=null && !device.getTcpUdpStreamData().isEmpty()) {
                        for (TcpAndUdpStreamData obj:device.getTcpUdpStreamData()) {
                            dataSum+=obj.getDataRecievedbyHost();
                            dataSum+=obj.getDataSentByHost();
                        }
                    }

                    // enough traffic means the device is online
                    if (dataSum>ONLINE_UDP_THRESHOLD) {
                        device.setOnline(true);
                    } else {
                        device.setOnline(false);
                    }
                }

                if(device.getOnline() == null || !device.getOnline()) {
                    
                    if (InetAddressUtils.isMinimum(device.getIpAddr())) {
                        device.setOnline(true);
                    }
                }
            }
        }
        
        return deviceMap;
    }

    
    /**
     * This method is meant to join netstat data to network devices in a map.
     * LevelZero support basically grabs the process name of each thread connected to a device.
     * 
     * @param ipToDeviceMap
     * @param canAddDevices
     */
    @Deprecated // we will no longer add based on this, we should use MAC network, but this is an overall view and will add debug strings, so lets keep for debug info
    private void joinNetstatData(Map<InetAddress, T> ipToDeviceMap, final boolean canAddDevices) {
        final DmsFactory                         dmsFac             = getDmsFactory();
        final Set<String>                               dmsProcNames       = dmsFac.getConnectionProcessNames();

        try {
            // The debug listing is optional, so any failure while reading the config is ignored.
            if(GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("vmsDebug"),"true")) {
                for(String procName : dmsProcNames) {
                    log.info("DebugNSProcName: "+procName);
                }
            }
        } catch(Exception e){}

        // The undetected process list is rebuilt on every netstat join, so entries from an earlier
        // run do not carry over.
        this.setStaticUndetectedProcList(null);

        final List<NetstatItem> nsItems = netstatInfo.getNetstatInfo();
        final List<Port> devs = networkInfo.getNetworkDevicesAndUsage();
        final List<String> localIPs = new ArrayList<>();

        for (Port dev : devs) {
            localIPs.add(dev.getIpAddrStr());
        }

        /* Allow this if Access Control Detection is enabled */
        boolean allowAnyPort = false;

        // Only the class whose simple name matches ACDeviceInfo gets any-port detection through
        // this branch. Any available OnssiSeetecV5Info enables it for every subclass.
        if(acmsFactory.isAcInstalled() && this.getClass().getSimpleName().equals(ACDeviceInfo.class.getSimpleName())) {
            allowAnyPort = true;
            log.info("WE ARE ALLOWING MORE PORTS DUE TO ACCESS CONTROL DETECTION");
        } else if(!onssiSeetecV5Info.isUnsatisfied()) {
            allowAnyPort = true;
            log.info("WE ARE ALLOWING MORE PORTS DUE TO ACCESS CONTROL DETECTION");
        }

        Map<Long, ProcessItem> pidToSigarProcessItem =  systemInfo.getProcessListAsMapOfPidToProcessItem();

        // This ensures that all of the found NetStatItems relate to the VMS in question
        for (NetstatItem nsItem: nsItems) {
            String procName = null;
            long pid = -1;
            try {

                pid = nsItem.getPID();
                // With an invalid pid, procName stays null, so this item can neither create a
                // device nor attach to one.
                if (pid < 1) {
                    log.debug("Invalid pid: " + pid);
                } else {
                    procName = procTools.getNameFromPid(pid);
                    // The name is normalized before it is compared with dmsProcNames.
                    procName = procName.toLowerCase().trim();
                }
            } catch (Exception e) {
                final String line = e.getStackTrace().length > 0 ? e.getStackTrace()[0].toString() : "unknown";
                log.warn("Exception getting process name [pid: "+pid+"] " + e.getMessage() + " at " + line);
            }
            // A device is created only when all of these hold: adding is allowed, the owning
            // process is a DMS process, the IP is not already known and not one of this host's own
            // addresses, and the remote port is allowed or any port is accepted.
            if(canAddDevices && procName != null && dmsProcNames.contains(procName) && !ipToDeviceMap.containsKey(nsItem.getNetDevIp()) && (this.ALLOWED_TCP_PORTS_SET.contains(nsItem.getNetDevPort()) || allowAnyPort == true) && nsItem.getNetDevIp() != null && !localIPs.contains(nsItem.getNetDevIp().getHostAddress())) {

                if(!InetAddressUtils.isAutoconfigured(nsItem.getNetDevIp())) {
                    try {

                        // java.exe only counts when it runs from the AccessNsite directory
                        if(!procName.equals("java.exe") || (procName.equals("java.exe") && pidToSigarProcessItem.get(nsItem.getPID()).getExecutableCWD().endsWith("AccessNsite"))) {

                            IPDevice newNetstatDevice = createNewDevice(nsItem.getNetDevIp());

                            newNetstatDevice.addDetectMethods("NETSTATSECRET");
                            log.debug("This device is from the test TCP thing: " + newNetstatDevice.getIpAddr());
                            ipToDeviceMap.put(nsItem.getNetDevIp(), (T) newNetstatDevice);
                        }
                    } catch(Exception e) {
                        log.error("ipv6 exception: "+nsItem.getNetDevIp(), e);
                    }
                }
            }


            // A known device collects netstat items only from DMS processes. Every other process
            // is recorded once per "ip - process" pair.
            if(ipToDeviceMap.containsKey(nsItem.getNetDevIp())) {

                if(dmsProcNames.contains(procName)) {
                    final T device = ipToDeviceMap.get(nsItem.getNetDevIp());

                    

                    device.addDebugString("NSProc: " + nsItem.getProcessName());
                    device.addNetstatItem(nsItem);
                    device.addDetectMethods("NETSTAT");
                } else if(this.getStaticUndetectedProcList()==null || !this.getStaticUndetectedProcList().contains(nsItem.getNetDevIp() + " - " + procName)) {
                    this.addToStaticUndetectedProcList(nsItem.getNetDevIp(),procName);
                }
            }
        }
    }

    protected void addLatency(Map<InetAddress, T> ipToDeviceMap) {
        // With no devices, no thread pool is created.
        if(ipToDeviceMap.isEmpty()) return;
    
        final RuntimeService runtimeService = new RuntimeService(true, true);

        //Introducing threads to complete this need
        final List<T> deviceList = new ArrayList<>();
        deviceList.addAll(ipToDeviceMap.values());

        final HashMap<Future,ExtraInfoRunnable> futureRunnableMap = new HashMap<>();

        final Vector<String> errorLog = new Vector<>();

        // Create a thread pool to handle the latency pinging in a concurrent fashion
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(15);

        // set timeout for ten seconds per batch of 15 devices
        final int defaultTimeoutMillis = (int) (Math.ceil(ipToDeviceMap.size() / 15.0) * 10.0 * 1000.0);

        // Thread safe map equivalence of ip -> latency time in milliseconds
        final Map<InetAddress, Integer> pingTimes = new ConcurrentHashMap<>();

        final List<ExtraInfoRunnable> runnableList = new ArrayList<>();

        // Set up the contents of our map
        for (final T device : deviceList) {
            try {
                final InetAddress ipAddr = device.getIpAddr();
                if(ipAddr != null) {
                    runnableList.add(new ExtraInfoRunnable("NetworkUtils.ping(" + ipAddr + ")", defaultTimeoutMillis) {
                        @Override
                        public void job() {
                            Integer pingResult = NetworkUtils.ping(ipAddr, 1);
                            if (pingResult == null) {
                                // A null ping result is stored as -1, so the device takes the
                                // failed-ping branch below instead of being skipped.
                                pingResult = -1;
                            }
                            pingTimes.put(ipAddr, pingResult);
                        }
                    });
                }
            } catch (final NullPointerException npex) {
                log.error("Null on device - " + GsonUtils.getPrettyBasicGson().toJson(device), npex);
            }
        }

        // Schedule each task
        for (final ExtraInfoRunnable runnable : runnableList) {
            final Future future = executor.submit(runnable);
            futureRunnableMap.put(future,runnable);
        }

        try {
            ThreadingHelpers.finishThreads(futureRunnableMap, errorLog, executor, defaultTimeoutMillis);
        } catch (ThreadingHelpers.ThreadCancellationException e) {}

        for(String error : errorLog) {
            log.debug("DeviceInfo.addLatency Error: " + error);
        }

        // Set the latency of each device
        for (final InetAddress ipAddress : pingTimes.keySet()) {
            try {
                final IPDevice dev =  ipToDeviceMap.get(ipAddress);
                // IPDevice pingable
                if (pingTimes.get(ipAddress) >= 0) {
                    // The ping time is divided by 1000 before it is stored. Example: 250 becomes
                    // 0.25.
                    dev.setLatency(pingTimes.get(ipAddress) / 1000.0, BasicConfig.getHostName(), BasicConfig.getHostV2SerialNumber());
                    dev.addDetectMethods("PING");
                } else {
                    dev.setLatency(FAIL_PING_VALUE, BasicConfig.getHostName(), BasicConfig.getHostV2SerialNumber());
                }
            } catch(final NullPointerException npex) {
                log.error("", npex);
            }
        }

        runtimeService.checkpoint(this.getClass().getSimpleName() + " latency runtime");

    }

    private Map<InetAddress, T> grabTrafficStats(Map<InetAddress, T> ipToDeviceMap) {

        if(ipToDeviceMap.isEmpty()) return ipToDeviceMap;

        final int ret = UdpCameraServiceFactory.getInstance().grabTrafficStats(ipToDeviceMap);

        // Per-device TCP/UDP stats are calculated only when the traffic grab reports a positive
        // count. Otherwise only an event is recorded.
        if(ret>0) {
            for (IPDevice device:ipToDeviceMap.values()) {
                    device.calculateTcpUdpStats(BasicConfig.getHostName(),BasicConfig.getHostV2SerialNumber());
            }
        } else {
            RockonTracker.addEvent(new Events("Bitrate Grab Failed", "45612389756456", "error"));
        }

        try {
            // can be turned off with the portSum agent parameter
            // this add time, but it is very useful for all devices, not just cameras !
            if(!"false".equals(configService.getCustomAgentParamsAsMap().get("portSum"))) {
                for (IPDevice cam:ipToDeviceMap.values()) {
                    cam.generatePortSum(BasicConfig.getHostName(),BasicConfig.getHostV2SerialNumber());
                }
            }
        } catch(Exception e){}

        return ipToDeviceMap;
    }

    /**
     * Links streams and sensors to their partitions and class type overrides before the agent data is serialized
     * @param ri
     */
    public void prepareForJson(final RecordingAgentV2 ri) {

        // we may need to give streams the ref identifiers from their string values (for path like D:/, or Path like /data/sd/)
        final Collection<Camera> cams = ri.getCameras();
        // Partitions at the top level and partitions inside volumes are pooled into one set, so
        // streams can match either kind.
        final Set<Partition> partitions = new HashSet<>(ri.getPartitions());
        final Collection<Volume> volumes = ri.getVolumes();
        for (Volume v : volumes) {
            partitions.addAll(v.getPartitions());
        }

        if (cams != null) {

            new CameraDetailsRunner().execute(cams);

            // move all cam partition detail to the stream level !
            for (Camera cam : cams) {
                if (cam != null) {

                    if(cam.getStreams() != null && !cam.getStreams().isEmpty()) {

                        // individual streams can belong to specific partitions or volumes
                        for(Stream s : cam.getStreams()) {

                            trimMatchFields(s);

                            if(s.getRecordingDriveLetters() != null && !s.getRecordingDriveLetters().isEmpty()) {

                                Set<FileRootPath> driveLetters = s.getRecordingDriveLetters();
                                // Drives that no known partition covers get placeholder partitions
                                // below, so every recording drive still ends up as a reference.
                                Set<FileRootPath> remainingDriveLetters = new HashSet<FileRootPath>(driveLetters);

                                for(Partition p : partitions) {

                                    // if the drive of the stream matches a drive of the partition
                                    if(driveLetters != null && p != null && p.getDirectories() != null && CollectionUtils.containsAny(driveLetters, p.getDirectories())) {
                                        s.addRefIdentifier(p);
                                        remainingDriveLetters.removeAll(p.getDirectories());
                                    }
                                }

                                for (FileRootPath remainingDrive : remainingDriveLetters) {
                                    Partition placeholder= new Partition();
                                    placeholder.addDirectory(remainingDrive.getAsStringWithSlash());
                                    placeholder.setIdentifier(remainingDrive.getAsStringWithNoSlash());
                                    placeholder.addIdToken(remainingDrive.getAsStringWithNoSlash(), "directory");
                                    s.addRefIdentifier(Component.createRefIdentifierWithIdTokens(placeholder));
                                }

                            }

                            // prevent non-Vnn from wiping V1 override
                            Set<HashMap<String,Object>> refs = s.getRefs();
                            // Stream references whose classType is Dms get a Vms override.
                            for(HashMap<String,Object> refMap : refs) {
                                Object classType = refMap.get("classType");
                                if(classType != null) {
                                    String classTypeString = (String) classType;
                                    if(classTypeString.equals(Dms.class.getSimpleName())) {
                                        refMap.put("classTypeOverride", Vms.class.getSimpleName());
                                    }
                                }
                            }
                        }
                    }

                    // it makes a lot of sense that the cam shoud not be the one that holds the partitions necessarily
                    cam.addStreamsAsComponents();

                }
            }
        }

        final Collection<AccessControlDevice> acDevices = ri.getAccessControlDevices();
        if (acDevices != null) {

            for (AccessControlDevice acDev : acDevices) {
                if (acDev != null) {

                    if(acDev.getACSensors() != null && !acDev.getACSensors().isEmpty()) {

                        for(ACSensor s : acDev.getACSensors()) {

                            // prevent non-Vnn from wiping V1 override
                            Set<HashMap<String,Object>> refs = s.getRefs();
                            for(HashMap<String,Object> refMap : refs) {
                                Object classType = refMap.get("classType");
                                if(classType != null) {
                                    String classTypeString = (String) classType;
                                    if(classTypeString.equals(Dms.class.getSimpleName())) {
                                        // Sensor references whose classType is Dms get a Dms
                                        // override.
                                        refMap.put("classTypeOverride", Dms.class.getSimpleName());
                                    }
                                }
                            }

                        }
                    }
                    
                    acDev.addACSensorsAsComponents();
                }
            }
        }

    }

    /**
     * reduces amount of match fields to a reasonable number, setRetentionMatchFields edits field, but does not return it
     * @param s
     */
    private static void trimMatchFields(final Stream s) {

        Set<String> matches = s.getRetentionMatchFields();
        Set<String> trimmedSet = new HashSet<String>();
        // Sets with 30 or fewer entries are left untouched. Sorting is only done below
        // TOO_MANY_TO_SORT; at or above it the cheaper unsorted branch runs.
        if(matches != null && matches.size()>NUM_MATCH_FOR_TRUNCATE && matches.size()<TOO_MANY_TO_SORT) {

            // Only the first iterated element is checked for null. When it is null, the sorted
            // branch does nothing and the matches stay as they are.
            String match1 = matches.iterator().next();
            if(match1 != null) {
                List<String> sortedList = new ArrayList<String>();
                sortedList.addAll(matches);
                Collections.sort(sortedList);

                // The step is the ceiling of size/30, so at most 30 entries survive and they
                // spread evenly over the sorted order. Example: 100 matches give a step of
                // (100+29)/30 = 4, keeping indices 0, 4, ..., 96, which is 25 entries.
                for(int k=0;k<sortedList.size();k+=(sortedList.size()+NUM_MATCH_FOR_TRUNCATE-1)/NUM_MATCH_FOR_TRUNCATE) {
                    trimmedSet.add(sortedList.get(k));
                }
                s.setRetentionMatchFields(trimmedSet);
            }
        } else if(matches != null && matches.size() >= TOO_MANY_TO_SORT) {
            List<String> indexableList = new ArrayList<String>();
            indexableList.addAll(matches);
            // The step is the floor of size/30, so a few more than 30 can survive. Example: 2000
            // matches give a step of 66, keeping indices 0, 66, ..., 1980, which is 31 entries.
            // The picks follow the set's iteration order, not a sorted order.
            for(int k=0;k<indexableList.size();k+=indexableList.size()/NUM_MATCH_FOR_TRUNCATE) {
                trimmedSet.add(indexableList.get(k));
            }
            s.setRetentionMatchFields(trimmedSet);
        }
    }
}
