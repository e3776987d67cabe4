package de.lanlenix.firecapture.util;

import com.sun.management.OperatingSystemMXBean;

import de.lanlenix.firecapture.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemInfo {
	
	public static final boolean IS_OS_WINDOWS = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
	public static final boolean IS_OS_MAC     = (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0);
	public static final boolean IS_OS_LINUX   = (System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0);
 
	/**
	 * @return	Physical memory installed in system in mb
	 */
	public static int getPhysicalMemoryInMB() {
		try{
			// Needs the com.sun.management bean; on a VM without it the cast fails and 0 is
			// returned.
			com.sun.management.OperatingSystemMXBean mxbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			return (int) (mxbean.getTotalPhysicalMemorySize() / 1024 / 1024);
			
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * @return	Currently free physical memory in system in mb
	 */
	public static int getFreePhysicalMemoryInMB() {
		try{
			com.sun.management.OperatingSystemMXBean mxbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			return (int) (mxbean.getFreePhysicalMemorySize() / 1024 / 1024);
			
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns the first VM input argument starting with the prefix, e.g. "-Xmx" gives "-Xmx4g"; ""
	 * if none matches or the lookup fails.
	 */
	public static String getRuntimeArg(String arg) {
		try {
			RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
			for (String a : mxbean.getInputArguments()) {
				if (a.startsWith(arg))
					return a;
			}
			return "";
		} catch(Exception e)
		{
			return "";
		}
	}

	
	/**
	 * @return	Percent of recent CPU load of process
	 */
	public static float getCPUUsage() {
		try{
			com.sun.management.OperatingSystemMXBean mxbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			// The load is a 0.0 to 1.0 fraction and negative when unavailable; negative maps to 0,
			// anything else is scaled to percent.
			double ret = mxbean.getProcessCpuLoad();
			ret = ret > 0 ? ret * 100.0f : 0;
			return (float) ret;
			
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * @return	Total memory of Java Virtual Machine in mb
	 */
	public static int getVMTotalMemoryInMB() {
		return (int) (Runtime.getRuntime().totalMemory() / 1024 / 1024);
	}

	/**
	 * @return	Max memory of Java Virtual Machine in mb
	 */
	public static int getVMMaxMemoryInMB() {
		return (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
	}

	/**
	 * @return	Max memory of Java Virtual Machine in mb, as getVMMaxMemoryInMB
	 */
	public static int getVMMaxMemory() {
		return getVMMaxMemoryInMB();
	}

	/**
	 * @return	free memory of Java Virtual Machine in mb
	 */
	public static int getVMFreeMemoryInMB() {
		return (int) (Runtime.getRuntime().freeMemory() / 1024 / 1024);
	}

	/**
	 * @return	Max memory in mb which can be used by application's user -> min(physical memory, VM max memory)
	 */
	public static int getMaxMemoryInMB() {
		// Physical memory reads 0 when it can't be determined, so only the VM limit is used then.
		int sysRAM = getPhysicalMemoryInMB();
		if (sysRAM > 0)
			return Math.min(sysRAM, getVMMaxMemoryInMB());
		else return getVMMaxMemoryInMB();
	}
	
	/**
	 * @param f		File pointing to a directory
	 * @return		Free disk space in MB if determined, 0 otherwise.
	 */
	public static int computeFreeDiskSpaceMB(File f) {
		long freeBytes = 0;
		// A path that is not a directory always yields 0.
		if (f.isDirectory()) {
			freeBytes = f.getFreeSpace();
			// on Windows fall back to parsing the dir command output if getFreeSpace returned 0
			if (freeBytes == 0 && IS_OS_WINDOWS)
				freeBytes = computeFreeDiskSpaceBytesCmdLine(f);
		}
		return freeBytes > 0 ? (int)(freeBytes / 1024 / 1024) : 0;
	}
	
	
	/**
	 * Determine free disk space in bytes by parsing command line output from dir /a.
	 * 
	 * @param f		File pointing to a directory
	 * @return		Free disk space in bytes
	 */
	private static long computeFreeDiskSpaceBytesCmdLine(File f) {
		long freeBytes = 0;
		Process p = null;
		try {
			// Root of the absolute path, e.g. "C:\".
			String driveLetter = Paths.get(f.getAbsolutePath()).getRoot().toString();
			
			// can't execute dir command directly, so we need to invoke cmd and execute from there.
			String cmd = "cmd /c dir /ad/d /-c " + driveLetter;
			// /-c turns off thousands separators, so each byte count is one run of digits.
			p = Runtime.getRuntime().exec(cmd);

			// make sure the process don't hang forever
			p.waitFor(1000, TimeUnit.MILLISECONDS);

			// Output is read only after waiting up to one second; lines are joined without
			// separators.
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
	        StringBuffer sb = new StringBuffer();
	        while ((line = input.readLine()) != null) {
	            sb.append(line);
	        }
			input.close();

			Pattern pp = Pattern.compile("\\d+");
			Matcher m = pp.matcher(sb.toString());
			String bytes = "";
			while (m.find()) {
				// last match is the result
				bytes = m.group();
			}
			// An unparsable or overlong number throws and is caught below as 0.
			freeBytes = StringUtil.notEmpty(bytes) ? Long.parseLong(bytes) : 0;

		} catch (Exception e) {
			freeBytes = 0;
		} finally {
			// The process is destroyed on every path, so a hung dir command does not outlive the
			// call.
			if (p != null)
				p.destroy();
		}
		return freeBytes;
	}
	
	/**
	 * Check if string is contained in java.library.path
	 * 
	 * @param s The searched String
	 * @return	true if string contained, false otherwise
	 */
	public static boolean containsStringInPATH(String s) {
		// Plain substring match on the whole property, so s may match part of any entry.
		if (System.getProperty("java.library.path").indexOf(s) != -1)
			return true;
		else return false;
	}
	
	/**
	 * @return true if Windows
	 */
	public static boolean isWindows() {
		return IS_OS_WINDOWS;
	}
	
	/**
	 * @return true if Windows XP
	 */
	public static boolean isWinXP() {
		if (System.getProperty("os.name").toLowerCase().indexOf("xp") != -1)
			return true;
		else return false;
	}
	
	/**
	 * @return true if RaspberryPi in Raspbian environment
	 */
	public static boolean isRaspberry() {
		if (!IS_OS_LINUX)
			return false;
		// Unreadable cpuinfo (null content) counts as not a Raspberry Pi.
		String osInfo = FileUtil.getTextContent(new File("/proc", "cpuinfo"));
		if (osInfo != null && osInfo.indexOf("BCM2708") != -1)
			return true;
		else return false;
	}
	
	/**
	 * @return true if virtual machine is 64 bit
	 */
	public static boolean is64Bit() {
		if (System.getProperty("sun.arch.data.model").indexOf("64") != -1)
			return true;
		else return false;
	}
	
	/**
	 * Try to load native DLL
	 * 
	 * @param dll
	 * @return true if DLL was loaded
	 */
	public static boolean loadDLL(String dll) {
		if (!IS_OS_WINDOWS) {
			Log.logInfo("Can't load a DLL on a non-Windows OS stupid !");
			return false;
		}
		// 64-bit VMs load the "_x64" variant; System.loadLibrary adds the platform prefix and
		// extension.
		String lib = SystemInfo.is64Bit() ? dll + "_x64" : dll;
		try {
			System.loadLibrary(lib);
			Log.logInfo("loaded library " + lib + ".dll");
			return true;
		} catch (Throwable t) {
			Log.logError("Could not load library " + lib + ".dll", t);
			return false;
		}
	}
	
	/**
	 * Try to load native library. Library name built according to OS and VM (64bit ?)
	 * Example: ASIControl -> ASIControl_x64.dll (ASIControl.so on Linux).
	 * 
	 * @param lib
	 * @return true if Library was loaded.
	 */
	public static boolean loadLib(String lib) {
		return loadLib(lib, true);
	}

	public static boolean loadLib(String lib, boolean useExt) {
		String ext = ".so";
		if (SystemInfo.isWindows())
			ext = ".dll";
		else if (IS_OS_MAC)
			ext = ".dylib";
		// For example "ASIControl" on a 64-bit Linux VM becomes "ASIControl_x64.so". It is
		// resolved against the current working directory.
		lib = (useExt && is64Bit() ? lib + "_x64" : lib) + ext;
		try {	
			System.load(new File(new File(".").getAbsolutePath(), lib).getCanonicalPath());
			Log.logInfo("loaded library " + lib);
			return true;
		} catch (Throwable t) {
			Log.logError("Could not load library " + lib, t);
			return false;
		}
	}
	
	
	/**
	 * We need the following trick to be able to add new folders dynamically
	 * at runtime without having to restart the VM. Otherwise it might no
	 * be possible to load shared libraries at a later stage.
	 * 
	 * @param libpath
	 */
	public static void hackLibPath(String libpath) {
	    System.setProperty("java.library.path", libpath);
	    try {
	        // ClassLoader caches the parsed java.library.path in sys_paths; nulling it makes the
	        // next library load re-read the property set above.
	        Field fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
	        fieldSysPath.setAccessible( true );
	        fieldSysPath.set( null, null );
	    } catch(Exception e) {
	    	Log.logError("hacking system lib path failed", e);
	    }
	}
	
	public static int getProcessorsCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}
}
