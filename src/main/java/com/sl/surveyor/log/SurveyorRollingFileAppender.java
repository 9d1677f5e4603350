/*
 * A log4j rolling file appender that logs a block of host and JVM details after every rollover:
 * the application build number, host name, operating system, architecture, core count, physical
 * memory and Java heap figures. The header goes through an slf4j logger at warn level rather than
 * being written to the file directly.
 */
package com.sl.surveyor.log;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.UnknownHostException;

import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurveyorRollingFileAppender extends RollingFileAppender {
    private static Logger logger = LoggerFactory.getLogger(SurveyorRollingFileAppender.class);
    
    @Override
    public void rollOver() {
        // Called only after the parent rollover has finished, so the header is logged once the
        // switch to a new file has happened.
        super.rollOver();
        writeLogHeader();
    }
    
    public static void writeLogHeader() {
    	// Get system name
        String systemName = "<unknown>";
        try {
            systemName = App.getHostName();
        } catch (UnknownHostException e) {
            // keep the "<unknown>" placeholder
        }
        
        // Get system metrics
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();        
        // The cast to the com.sun OperatingSystemMXBean is what makes getTotalPhysicalMemorySize
        // available, which the standard java.lang.management bean does not offer.
        String arch = osBean.getArch();
        String osName = osBean.getName();
        String version = osBean.getVersion();
        int cores = osBean.getAvailableProcessors();
        long memorySize = osBean.getTotalPhysicalMemorySize();
        
        //Get Java memory info
        Runtime rt = Runtime.getRuntime();
        long javaMaxMemory = rt.maxMemory();
        long javaTotalMemory = rt.totalMemory();
        
        
        // info Strings for output
        String appInfo = String.format("Application Version : %s", CurrentVersion.getBuildNumber());
        String systemInfo = String.format("  System : %s", systemName);
        String osInfo = String.format("  OS : %s   Version : %s", osName, version);
        // %,d adds the default locale's grouping separators, so 17179869184 bytes prints as
        // 17,179,869,184 in an English locale.
        String hwInfo = String.format("  Arch : %s   Cores : %d   SystemMemorySize : %,d", arch, cores, memorySize);
        String javaInfo = String.format("  MaxJavaMemory : %,d   TotalJavaMemory : %,d", javaMaxMemory, javaTotalMemory);
        
        // Output info strings
        logger.warn(appInfo);
        logger.warn(systemInfo);
        logger.warn(osInfo);
        logger.warn(hwInfo);
        logger.warn(javaInfo);
    }
    
}
