/*
 * Detects, once, which vendor-specific HDMI or TV-out interface the device exposes, and answers
 * connection queries through it. The private constructor runs seven probes in a fixed order: it
 * reflects on hidden platform classes, reads system properties through the hidden
 * SystemProperties.get and checks a sysfs file. Each probe that succeeds overwrites deviceType, so
 * the last match wins. The query methods then branch on deviceType, calling the probed class by
 * reflection or rereading the property or file. They report false when no device was found or a
 * reflective call fails with one of the caught exceptions. getInstance() creates the single
 * instance on first use.
 */
package com.cytavex.hss;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class TvOutUtils implements ServiceConnection
{
    /**
     * The instance is created on the first getInstance() call and never cleared, so detection runs
     * only once.
     */
    private static TvOutUtils instance = null;

    /**
     * -1 means no probe matched. The constructor sets 0, 6 and 4 from class probes, 1, 2 and 3
     * from system properties, and 5 from the sysfs file.
     */
    private int deviceType = -1; // nodevice

    private Class<?> tvOutClass = null;
    private Class<?> fallbackClass = null;
    /**
     * This is the instance of the probed class that the reflective calls use. It stays null unless
     * one of the three class probes created it, which isTvOutEnabled and isTvOutCableAttached
     * check first.
     */
    private Object tvOutDevice = null;

    public static TvOutUtils getInstance() {
        if (instance == null) {
            instance = new TvOutUtils();
        }
        return instance;
    }

    private TvOutUtils()
    {

        // detect which type of tv out device is here
        // try samsung tvout
        try {
            // On devices without the class, forName throws, and the empty catch leaves the fields
            // as they were so the next probe can run.
            tvOutClass = Class.forName("android.hardware.TvOut");
            tvOutDevice = tvOutClass.newInstance();
            deviceType = 0;
            HSSLog.d("TvOutUtils", "device type samsung");
        } catch (Exception e) {
        }

        // try samsung 10 tvout
        try {
            tvOutClass = Class.forName("android.hardware.TvoutSystem");
            tvOutDevice = tvOutClass.newInstance();
            deviceType = 6;
            HSSLog.d("TvOutUtils", "device type samsung10");
        } catch (Exception e) {

        }

        // try lg
        try {
            tvOutClass = Class.forName("android.media.HDMINative");
            tvOutDevice = tvOutClass.newInstance();
            deviceType = 4;
            HSSLog.d("TvOutUtils", "device type LG");
        } catch (Exception e) {

        }

        // try SonyEricsson
        try {
            // SystemProperties is a hidden class, so it is reached by reflection. An unset
            // property comes back empty, and throwing turns that into a skipped probe.
            String path = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null,"service.hdmi.changestate");
            if(path == null || path.length() == 0)
                throw new Exception("not sony ericsson");
            deviceType = 1;
            HSSLog.d("TvOutUtils", "device type sony");
        } catch (Exception e) {

        }

        // try Motorola
        try {
            String path = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null,"sys.HdmiAttached");
            if(path == null || path.length() == 0)
                throw new Exception("not motorola");
            deviceType = 2;
            HSSLog.d("TvOutUtils", "device type motorola");
        } catch (Exception e) {

        }

        // try Motorola Xoom
        try {
            File xoomFile = new File("/sys/class/switch/hdmi/state");
            if(!xoomFile.exists())
                throw new Exception("");
            // Only the file's existence decides this probe; its content is read later by
            // isHdmiActive.
            deviceType = 5;
            HSSLog.d("TvOutUtils", "device type xoom");
        } catch (Exception e) {

        }

        // try ARCHOS
        try {
            // As the last probe, a nonempty Archos property overrides any earlier match.
            String path = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null,"archos.tvOutState");
            if(path == null || path.length() == 0)
                throw new Exception("not archos");
            deviceType = 3;
            HSSLog.d("TvOutUtils", "device type archos");
        } catch (Exception e) {

        }

    }

    /**
     * Reports whether HDMI output is currently in use, choosing the check by deviceType. Any
     * exception, including a wrong return type, falls to the outer catch and yields false.
     */
    public final boolean isHdmiActive()
    {
        try {
            // new samsung
            if(deviceType == 0)
            {
                Method isTvOutEnabled = tvOutClass.getMethod("isHdmiEnabled");
                return (Boolean)isTvOutEnabled.invoke(tvOutDevice);
            }

            // samsung 10
            if(deviceType == 6)
            {
                Method m = tvOutClass.getMethod("TvoutGetStatus");
                return (Boolean)m.invoke(tvOutDevice);
            }

            // lg
            if(deviceType == 4)
            {
                Method isTvOutEnabled = tvOutClass.getMethod("nativeIsHdmiEnabled");
                return ((Integer)isTvOutEnabled.invoke(tvOutDevice)).intValue() != 0;
            }

            // motorola: property or dock state
            if(deviceType == 2)
            {
                boolean attached;
                try
                {
                    String val = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null, "sys.HdmiAttached");
                    // Trimming lets a value like 1 followed by a newline still match. Any other
                    // value, or a reflection failure, starts attached as false.
                    attached = val != null && val.trim().equals("1");
                }
                catch(Exception e){
                    attached = false;
                }
                FileReader fr = null;
                try
                {
                    // The dock switch can set attached even when the property said no: a property
                    // of 0 with a file starting with '1' gives true.
                    fr = new FileReader("/sys/class/switch/extdock/state");
                    char buffer[] = new char[64];
                    // Only the first character is inspected, so an empty file or a read returning
                    // -1 leaves the earlier result unchanged.
                    if(fr.read(buffer, 0, buffer.length) > 0)
                    {
                        if(buffer[0] == '1')
                            attached = true;
                    }
                    fr.close();
                }
                catch(Exception e){
                    if(fr != null)
                    {
                        try
                        {
                            fr.close();
                        }
                        catch(Exception e2){}
                    }
                }
                return attached;
            }

            // Xoom
            if(deviceType == 5)
            {
                boolean active = false;
                FileReader fr = null;
                try
                {
                    // This uses the same first-character test as the dock file, but nothing else
                    // feeds this result, so any read failure means false.
                    fr = new FileReader("/sys/class/switch/hdmi/state");
                    char buffer[] = new char[64];
                    if(fr.read(buffer, 0, buffer.length) > 0)
                    {
                        if(buffer[0] == '1')
                            active = true;
                    }
                    fr.close();
                }
                catch(Exception e){
                    if(fr != null)
                    {
                        try
                        {
                            fr.close();
                        }
                        catch(Exception e2){}
                    }
                }
                return active;
            }

            // sony ericsson
            if(deviceType == 1)
            {
                String val = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null,"service.hdmi.changestate");
                // Sony reports a state string, and only HDMI_IN_USE counts as active.
                return val != null && val.trim().equals("HDMI_IN_USE");
            }

            // archos
            if(deviceType == 3)
            {
                String val = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null,"archos.tvOutState");
                // Archos must report exactly connected after trimming.
                return val != null && val.trim().equals("connected");
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final boolean isTvOutEnabled()
    {
        // Only class-probed devices can answer; the property and file types have no device object
        // and return false here.
        if(tvOutDevice == null)
            return false;

        try {
            // Only type 0 has an enabled query, so types 6 and 4 fall through to false despite
            // having a device object.
            if(deviceType == 0)
            {
                Method isTvOutEnabled = tvOutClass.getMethod("isEnabled");
                return (Boolean)isTvOutEnabled.invoke(tvOutDevice);
            }
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }
    public final boolean isTvOutCableAttached()
    {
        if(tvOutDevice == null)
            return false;

        try {
            if(deviceType == 0)
            {
                Method isTvOutCableAttached = tvOutClass.getMethod("isTvoutCableConnected");
                return (Boolean)isTvOutCableAttached.invoke(tvOutDevice);
            }
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }
    /**
     * Unlike isHdmiActive, this method catches only the listed reflection exceptions, so a
     * ClassCastException from an unexpected return type propagates to the caller.
     */
    public final boolean isCableConnected()
    {
        try {
            // new samsung
            if(deviceType == 0)
            {
                Method isHdmiCableConnected = tvOutClass.getMethod("isHdmiCableConnected");
                return (Boolean)isHdmiCableConnected.invoke(tvOutDevice);
            }

            // samsung 10
            if(deviceType == 6)
            {
                Method m = tvOutClass.getMethod("TvoutGetCableStatus");
                return (Boolean)m.invoke(tvOutDevice);
            }

            // lg
            if(deviceType == 4)
            {
                Method isHdmiCableConnected = tvOutClass.getMethod("nativeCheckCableConnection");
                return ((Integer)isHdmiCableConnected.invoke(tvOutDevice)).intValue() != 0;
            }

            // Sony, Motorola and Xoom have no cable query here, so detection alone makes them
            // report a connected cable.
            if(deviceType == 2 || deviceType == 1 || deviceType == 5)
            {
                return true;
            }

            // archos
            if(deviceType == 3)
            {
                return true;
            }
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }

    /**
     * Both callbacks are empty, so binding this object to a service changes no state.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
    }
}
