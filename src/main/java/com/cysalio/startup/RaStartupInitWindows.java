/*
 * Prepares a Windows host for the RA service at startup. It rewrites the Procrun service's JVM
 * settings in the registry from the custom agent params. It also runs a batch script from the
 * resource folder and copies native DLLs and Firebird files into place when they are absent or
 * differently named. raInitStartup runs these steps in a fixed order, with the registry changed
 * before anything else. Every registry read or write tries the Wow6432Node key first and falls
 * back to the plain key when the call throws.
 */
package com.cysalio.startup;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.AxisInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class RaStartupInitWindows extends RaStartupInit {
	/**
	 * Procrun parameter key under the 32-bit registry view on 64-bit Windows; RA_REG_KEY_32 is the
	 * fallback used whenever a call on this key throws.
	 */
	private static final String RA_REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorRA\\Parameters\\Java";
	private static final String RA_REG_KEY_32 = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorRA\\Parameters\\Java";
	
	/**
	 * Options is read and written as a multi-string array, while JvmMs and JvmMx are read and
	 * written as ints.
	 */
	private static final String OPTIONS_VAL_NAME = "Options";
	private static final String JVM_MIN_MEM_VAL_NAME = "JvmMs";
	private static final String JVM_MAX_MEM_VAL_NAME = "JvmMx";
	
	/**
	 * Written to JvmMs only where that value can already be read.
	 */
	private static final int JVM_MIN_MEM_DEFAULT = 10;
	
	/**
	 * Entries are removed from the Options list by exact match against trimmed strings; as
	 * declared the array is empty, so nothing is removed.
	 */
	private static final String[] flagBlacklist = new String[]{
		};
	
	/**
	 * Each flag is appended only when no entry equals it exactly, so a rerun adds no duplicates,
	 * but a variant such as MinHeapFreeRatio=20 stays alongside the added one.
	 */
	private static final String[] flagWhiteList = new String[]{
			"-XX:+UseG1GC",
			"-XX:MinHeapFreeRatio=10", "-XX:MaxHeapFreeRatio=10",
			"-XX:GCTimeRatio=1",
			"-Dcom.jacob.autogc=true",
			"-Dorg.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER=true",
			"-Dhttps.protocols=TLSv1,TLSv1.1,TLSv1.2",
		};
	
	/**
	 * The surrounding quotes are part of the string, so an existing entry only matches if it is
	 * stored with the same quotes.
	 */
	private static final String[] raOnlyFlagWhitelist = new String[]{
			"\"-XX:OnOutOfMemoryError=..\\..\\..\\ElnotoUtils\\RestartBatFolder\\RAOOM.bat\"",
		};
	
	/**
	 * Only checked for whether an AxisInfo bean is resolvable; that alone decides whether
	 * loadConditionalFiles copies anything.
	 */
	@Inject
	private Instance<AxisInfo> axisInfo;
	@Inject
	private RAConfigService configService;
	@Inject
	private Logger log;
	@Inject
	private SharedUpdateUtils sharedUpdateUtils;
	
	/**
	 * Copy failures are logged unless on a test system and never stop startup.
	 */
	protected void loadReqFiles() {
		String jrePath = "..\\..\\jre7\\bin";
		String jrePathNtlmauth = "..\\..\\jre7\\bin\\ntlmauth.dll";
		String jreJacobFilename = null;
		String resJacobFilename = null;
		// Values other than one containing "64" map to the 86 suffix, e.g. "32" selects
		// ntlmauth86.dll and jacob*86.dll.
		String bitNum = System.getProperty("sun.arch.data.model");		//Get address-space data model, needs the "sun." to work.
		if(bitNum.contains("64")) {
			bitNum = "64";			//64 or 86
		} else {
			bitNum = "86";
		}
		String path = BasicConfig.getResourcePath();
		
	    //Check for missing 'ntlmauth.dll'; needs to be in the jre/bin folder.
	    try {
	    	// Copied only when absent, so an existing ntlmauth.dll is never replaced.
	    	if(!FileSystemUtils.FileExists(jrePathNtlmauth)) {
	    		FileUtils.copyFile(new File(path + "\\ntlmauth" + bitNum + ".dll"), new File(jrePathNtlmauth));
	    	}
	    } catch(IOException e) {
	    	if(!BasicConfig.isTestSystem()) {
	    		log.error("ntlmauth.dll failed to copy.");
	    	}
	    }
	    
	    //Copy the jacob dll into jre/bin if it is missing there or differs from the resource one
    	
    	jreJacobFilename = findFullFilename(jrePath, "jacob", bitNum + ".dll");
    	// Each lookup gives the first file named jacob*64.dll (or *86.dll) in that folder, or
    	// null.
    	resJacobFilename = findFullFilename(path, "jacob", bitNum + ".dll");
    	
		try {
    		// Only names are compared, not contents: e.g. jre holding jacob-1.17-x64.dll and
    		// resources holding jacob-1.18-x64.dll triggers a copy, while identical names with
    		// different contents do not.
    		if(jreJacobFilename == null || (resJacobFilename != null && !resJacobFilename.equals(jreJacobFilename))) {
    			FileUtils.copyFile(new File(path + "\\" + resJacobFilename), new File(jrePath + "\\" + resJacobFilename));
    		}
    	} catch(IOException e) {
    		if(!BasicConfig.isTestSystem()) {
    			log.error("jacob dll failed to copy.");
    		}
    	}
	}
	
	/**
	 * Returns the bare file name of the first regular file whose name has the given prefix and
	 * suffix, or null when none matches or listFiles returns null because the path is not a
	 * listable directory. With several matches the choice follows listFiles order, which is
	 * unspecified.
	 */
	protected static String findFullFilename(String directory, String startswith, String endswith) {
		File pathFile = new File(directory);
		
		if(pathFile.listFiles() != null) {
			for(File file: pathFile.listFiles()) {
				if (file.isFile()) {
					if(file.getName().startsWith(startswith) && file.getName().endsWith(endswith)) {
						return file.getName();
					}
				}
			}
		}
		return null;
	}
	
	protected void setProcessPriorityLow() {
		String path = BasicConfig.getResourcePath();
		path = path.trim();
		// The script receives the resource folder, quoted and with a trailing backslash, as its
		// one argument.
		String cmd = "\"" + path + "\\lowerProcessPriority.bat\" \"" + path + "\\\"";
		String copyCmd = "copy \"" + path + "\\Process.exe\" .";
		
		Executor.Exec(copyCmd);
		Executor.Exec(cmd);
	}
	
	/* Start of Startup Init Code */
	
	@Override
	protected void raInitStartup() {
		this.setStorstacProperties();
		this.changeRegistryParameters();			//CHANGE REG PARAMS FIRST
		this.setProcessPriorityLow();
		this.loadReqFiles();
		this.loadConditionalFiles();
		this.clearRaDeprecatedConfigValues();
	}
	
	/**
	 * Copies the jaybird DLL and the Firebird embedded files into the working directory only when
	 * an AxisInfo bean is available.
	 */
	private void loadConditionalFiles() {
		String binPath = ".";			//current working directory
		String resourcePath = BasicConfig.getResourcePath();
		boolean jaybirdNeeded = false;
		boolean firebirdEmbeddedNeeded = false;
				
		if(!axisInfo.isUnsatisfied()) {
			jaybirdNeeded = true;
			firebirdEmbeddedNeeded = true;
		}
		
		if(jaybirdNeeded) {
			String bitNum = System.getProperty("sun.arch.data.model");		//Get address-space data model, needs the "sun." to work.
			if(bitNum.contains("64")) {
				// e.g. a 64-bit JVM looks for jaybird22*_x64.dll, a 32-bit one for jaybird22*.dll.
				bitNum = "_x64";			//windows:  ""(32bit) or _x64(64bit)
			} else {
				bitNum = "";
			}
			
			String resJaybirdFilename = findFullFilename(resourcePath, "jaybird22", bitNum + ".dll");
			String binJaybirdFilename = findFullFilename(binPath, "jaybird22", bitNum + ".dll");
			
			try {
				// Same rule as the jacob copy: copy when absent from the working directory or
				// differently named, with failures logged only at debug level.
				if(binJaybirdFilename == null || (resJaybirdFilename != null && !resJaybirdFilename.equals(binJaybirdFilename))) {
					FileUtils.copyFile(new File(resourcePath + "\\" + resJaybirdFilename), new File(binPath + "\\" + resJaybirdFilename));
				}
			} catch(IOException e) {
				if(!BasicConfig.isTestSystem()) {
					log.debug("jaybird dll failed to copy.");
				}
			}
		}
		
		if(firebirdEmbeddedNeeded) {
			boolean firebirdEmbeddedFail = false;
			String installLocation = "";
			String[] requiredFiles = {
					"fbembed.dll",
					"firebird.conf",
					"firebird.msg",
					"ib_util.dll",
					"icudt30.dll",
					"icuin30.dll",
					"icuuc30.dll",
					"Microsoft.VC80.CRT.manifest",
					"msvcp80.dll",
					"msvcr80.dll",
				};
			// Every file must exist before any is copied; the first missing one ends the method
			// silently. With installLocation empty, each path is a backslash plus the name, e.g.
			// \fbembed.dll.
			for(String filename: requiredFiles) {
				String fullFilePath = installLocation + "\\" + filename;
				if(!FileSystemUtils.FileExists(fullFilePath)) {
					firebirdEmbeddedFail = true;
					break;
				}
			}
			
			if(firebirdEmbeddedFail) {
				return;
			}
			
			// A failed copy returns at once, so earlier files stay copied and later ones are
			// skipped.
			try {
				for(String filename: requiredFiles) {
					FileUtils.copyFile(new File(installLocation + "\\" + filename), new File(binPath + "\\" + filename));
				}
			} catch(IOException e) {
				return;
			}
		}
	}
	
	/**
	 * If Options cannot be read under either key, the method returns before any registry value,
	 * including JvmMs and JvmMx, is touched.
	 */
	private void changeRegistryParameters() {
		log.debug("In changeRegistryParameters");
		// May be null; each later use checks for that.
		Map config = configService.getCustomAgentParamsAsMap();
		
		String jvmMaxMemDefault = null;
		String[] optionsRegValues = null;
		
		//Gets values for 64 bit systems, falling back to 32 bit
		try {
			optionsRegValues = Advapi32Util.registryGetStringArray(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_64, OPTIONS_VAL_NAME);
		} catch(Exception e) {
			try {
				optionsRegValues = Advapi32Util.registryGetStringArray(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_32, OPTIONS_VAL_NAME);
			} catch(Exception e2) {
				log.error("", e2);
			}
		}
		
		if(optionsRegValues == null) {
			log.debug("optionsRegValues is null");
			return;
		}
		// Null and empty entries are dropped and the rest trimmed, so every later match compares
		// trimmed strings.
		List<String> optionsRegList = new ArrayList<>();
		for(String optionRegVal : optionsRegValues) {
			if(optionRegVal != null && !optionRegVal.isEmpty()) {
				optionsRegList.add(optionRegVal.trim());
			}
		}
		
		for(String black : flagBlacklist) {
			optionsRegList.remove(black);
		}
		
		for(String white : flagWhiteList) {
			if(!optionsRegList.contains(white)) {
				optionsRegList.add(white);
			}
		}
		
		for(String white : raOnlyFlagWhitelist) {
			if(!optionsRegList.contains(white)) {
				optionsRegList.add(white);
			}
		}
		
		// The value must be the String "true"; a Boolean true in the map would not equal it.
		if(config != null && config.containsKey("preferIPv6") && "true".equals(config.get("preferIPv6"))) {
			if(!optionsRegList.contains("-Djava.net.preferIPv6Addresses=true")) {
				optionsRegList.add("-Djava.net.preferIPv6Addresses=true");
			}
			if(!optionsRegList.contains("-Djava.net.preferIPv4Stack=false")) {
				optionsRegList.add("-Djava.net.preferIPv4Stack=false");
			}
		}
		
		// e.g. netDebugRa = "ssl" with -Djavax.net.debug=all stored: the old flag is removed and
		// -Djavax.net.debug=ssl appended; if =ssl is already there, nothing changes.
		if(	(config != null 															//if config!=null..
				&& config.containsKey("netDebugRa")										//and if netDebugRa exists
				&& !optionsRegList.contains("-Djavax.net.debug=" + config.get("netDebugRa")))) {		//and registry doesn't contain correct flag...
			optionsRegList.removeIf(option -> option.startsWith("-Djavax.net.debug="));
			optionsRegList.add("-Djavax.net.debug=" + config.get("netDebugRa"));
		}
		// With config present but no netDebugRa, every net debug flag is stripped; with config
		// null they are left as they are.
		if((config != null && !config.containsKey("netDebugRa"))) {
			Iterator<String> it = optionsRegList.iterator();
			while(it.hasNext()) {
				if(it.next().startsWith("-Djavax.net.debug=")) {
					it.remove();
				}
			}
		}
		
		// Original entries keep their order and come first, followed by flags appended above.
		String[] resultRegValues = new String[optionsRegList.size()];
		for(int k=0;k<optionsRegList.size(); k++) {
			resultRegValues[k] = optionsRegList.get(k);
		}
		
		//Sets string array values for 64 and 32 bit systems
		try {
			Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_64, OPTIONS_VAL_NAME, resultRegValues);
		} catch(Exception e) {
			try {
				Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_32, OPTIONS_VAL_NAME, resultRegValues);
			} catch(Exception e2) {
				log.error("", e2);
			}
		}
		
		// The get only probes: it throws when JvmMs is absent or unreadable, which moves on to the
		// 32-bit key; if both throw, nothing is set.
		try {
			Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_64, JVM_MIN_MEM_VAL_NAME);
			Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_64, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);			//this element is stored as DWORD (32-bit) value
		} catch(Exception e) {
			try {
				Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_32, JVM_MIN_MEM_VAL_NAME);
				Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_32, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);			//this element is stored as DWORD (32-bit) value
			} catch (Exception e2) {
				log.error("", e2);
			}
		}
		
		// e.g. "512" writes 512 to JvmMx. A non-numeric value makes parseInt throw under both
		// keys, ending in a printed stack trace with nothing written.
		if(config != null && config.containsKey("maxMemoryValue")) {
			jvmMaxMemDefault = config.get("maxMemoryValue").toString();
		}
		if(jvmMaxMemDefault != null) {
			log.info("jvmMaxMemDefault: " + jvmMaxMemDefault);
			
			try {
				Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_64, JVM_MAX_MEM_VAL_NAME);
				Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_64, JVM_MAX_MEM_VAL_NAME, Integer.parseInt(jvmMaxMemDefault));			//this element is stored as DWORD (32-bit) value
			} catch(Exception e) {
				try {
					Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_32, JVM_MAX_MEM_VAL_NAME);
					Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, RA_REG_KEY_32, JVM_MAX_MEM_VAL_NAME, Integer.parseInt(jvmMaxMemDefault));			//this element is stored as DWORD (32-bit) value
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
