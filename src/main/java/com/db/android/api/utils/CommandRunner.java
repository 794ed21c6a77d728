/*
 * Runs one shell command on the calling thread, waits for it to exit, then reads its output line
 * by line into a key/value map for a ResultCallback. The InfoType picks the parser: cpu keeps
 * lines mentioning a processor, and mem keeps MemTotal and MemFree, converted to whole megabytes.
 * The callback gets the map, or null when running or reading is interrupted or fails with an
 * IOException, and it is called on whatever thread runs this, such as the worker thread DeviceInfo
 * starts.
 */
package com.db.android.api.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class CommandRunner implements Runnable {

    private final String command;
    private final InfoType resultType;
    private final ResultCallback callback;

    CommandRunner(String command, InfoType resultType, ResultCallback callback) {
        this.command = command;
        this.resultType = resultType;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            String line = null;
            Map<String, String> map = new HashMap<String, String>();
            while ((line = bufferedReader.readLine()) != null) {
                if (resultType == InfoType.cpu) {
                    if (line.contains("Processor") || line.contains("processor")) {
                        String[] array = line.split(":");
                        // The key is trimmed but the value keeps its leading space: "processor\t:
                        // 0" gives key processor and value " 0". Repeated keys overwrite, so only
                        // the last processor line survives.
                        map.put(array[0].trim(), array[1]);
                    }
                } else if (resultType == InfoType.mem) {
                    if (line.contains("MemTotal") || line.contains("MemFree")) {
                        String[] array = line.split(":");
                        String memValue = array[1];
                        try {
                            // Example: " 2048000 kB" lowercases to " 2048000 kb"; cutting one
                            // character before kb drops the space, and 2048000/1024 = 2000,
                            // truncated. A fixed locale keeps lowercasing independent of the
                            // device locale.
                            String text = memValue.toLowerCase(Locale.CHINA);
                            text = text.substring(0, text.lastIndexOf("kb") - 1);
                            int mb = Integer.parseInt(text.trim()) / 1024;
                            memValue = String.valueOf(mb);
                        } catch (NumberFormatException e) {
                            // A value that does not parse is replaced by a fixed string, so the
                            // key is still reported.
                            memValue = "\u03b4\u05aa";
                        }
                        array[1] = memValue;
                        map.put(array[0].trim(), array[1]);
                    }
                }
            }
            if(callback!=null){
            	callback.onResult(map);
            }
        } catch (IOException e) {
        	if(callback!=null){
            	callback.onResult(null);
            }	
        } catch (InterruptedException e) {
        	if(callback!=null){
            	callback.onResult(null);
            }
        }finally{
        	if(bufferedReader!=null){
        		try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if (process != null) {
                try {
                    // exitValue throws only while the process is still running, as after an
                    // interrupted waitFor, and only then is it destroyed.
                    process.exitValue();
                } catch (IllegalThreadStateException e) {
                    process.destroy();
                }
            }
        }
        
    }
}
