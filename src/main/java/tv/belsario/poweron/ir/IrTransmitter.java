/*
 * Sends power-on and power-off infrared codes for a fixed set of TV types through Android's
 * ConsumerIrManager, which needs API 19. isSupported checks for an emitter and a listed type.
 * powerOn and powerOff check for the emitter, then call transmit, which reads the release string
 * and picks one of two pattern tables. The older table holds counts of carrier cycles and the V2
 * table holds microseconds. Two string helpers turn a space-separated hex code into a
 * comma-separated count string and turn that into durations.
 */
package tv.belsario.poweron.ir;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.app.device.core.DeviceType;
import tv.belsario.utils.Logger;

/**
 * Keeps the application context and the IR manager for its lifetime, so one instance can be used
 * for many sends.
 */
@TargetApi(19)
public class IrTransmitter {
	
	public static final String TAG = IrTransmitter.class.getSimpleName();

	/**
	 * Filled once in the static block; each listed type has a case in both transmit switches, and
	 * any other type transmits nothing.
	 */
	private static ArrayList<DeviceType> SUPPORTED_TYPES = new ArrayList<>();
	
	static {
		SUPPORTED_TYPES.add(DeviceType.SAMSUNGTV_SMART);
		SUPPORTED_TYPES.add(DeviceType.SAMSUNGTV_TIZEN);
		SUPPORTED_TYPES.add(DeviceType.VIZIO);
		SUPPORTED_TYPES.add(DeviceType.SONYTV_2014);
		SUPPORTED_TYPES.add(DeviceType.LG_NETCAST);
		SUPPORTED_TYPES.add(DeviceType.LG_WEBOS);
	}

    private ConsumerIrManager irManager;
    private Context appContext;

    /**
     * With a null context both fields stay null, so powerOn and powerOff return false. Below API
     * 19 irManager stays null for the same result.
     */
    public IrTransmitter(Context context) {
        if (null != context) {
            appContext = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= 19) {
                irManager = (ConsumerIrManager)appContext.getSystemService(Context.CONSUMER_IR_SERVICE);
            }
        }
    }
    
    @TargetApi(19)
    public boolean isSupported(DeviceType deviceType) {
    	
    	// IR requires API level >= 19
    	// Not all handsets have IR. Check for IR both at method calling time
    	// and here in this method
    	
    	if (Build.VERSION.SDK_INT < 19)
    		return false;
 
        // Looks up the service again instead of using the field, so this check reflects the
        // service at call time.
        ConsumerIrManager irManager = (ConsumerIrManager)appContext.getSystemService(Context.CONSUMER_IR_SERVICE);

        if ((null == irManager) || (!irManager.hasIrEmitter())) {
	    	Logger.v(TAG,"IMPORTANT: DO NOT SUPPORT IR");
        	return false;
        }

        return (SUPPORTED_TYPES.contains(deviceType));
    }

    /**
     * Returns true once an emitter is present, whether or not the type has a pattern, since the
     * default switch cases send nothing.
     */
    public boolean powerOn(DeviceType type) {
    	
    	if (Build.VERSION.SDK_INT < 19 || null == irManager || !irManager.hasIrEmitter())
    		return false;
    	
    	transmit(type, true);
    	return true;
    }

    public boolean powerOff(DeviceType type) {
    	
    	if (Build.VERSION.SDK_INT < 19 || null == irManager || !irManager.hasIrEmitter())
    		return false;
    	
    	transmit(type, false);
    	return true;
    }
   
    private void transmit(DeviceType type, boolean turnOn) {
    	
        Logger.v(TAG,"doTransmit : "+turnOn);

        if (Build.VERSION.SDK_INT < 19 || null == irManager || !irManager.hasIrEmitter())
        	return;
        	
        // The third number of the release string picks the pattern set; a release with fewer
        // parts, such as "4.4", counts as 0 there. A non-numeric part throws
        // NumberFormatException.
        String version = Build.VERSION.RELEASE;
        int pos = version.lastIndexOf(".");
        // Worked cases: "4.4.2" has its first dot at index 1 and its last at index 3, so it parses
        // "2" and takes the older set on API 19. "4.4" and "10" have one dot or none and count as
        // 0. "4.4.4" gives 4 and takes the V2 set.
        int minorVersion = (version.indexOf(".") == pos) ? 0 : Integer.valueOf(Build.VERSION.RELEASE.substring(pos+1));
        
        // API 19 releases with a last version number below 3 use the older pattern set
        if ((Build.VERSION.SDK_INT == 19) && (minorVersion < 3)) {
        	transmitOldApi(type, turnOn);
        } else {
        	transmitNewApi(type, turnOn);
        }
        
    }
    
    /**
     * Older set: pattern values are carrier-cycle counts. Sony is sent at the 40K carrier and all
     * other types at 38K. LG_NETCAST and LG_WEBOS share one pair of patterns.
     */
    private void transmitOldApi(DeviceType type, Boolean on) {
    	
        switch(type) {
        	
	        case SAMSUNGTV_SMART:
            case SAMSUNGTV_TIZEN:           	
            {
            	if (on) {
            		irManager.transmit(CARRIER_FREQ_38K, SAMSUNG_ON_PATTERN);
            	} else {
            		irManager.transmit(CARRIER_FREQ_38K, SAMSUNG_OFF_PATTERN);
            	}
            	break;
            }
            case VIZIO:
            {
                if (on) {
            		irManager.transmit(CARRIER_FREQ_38K, VIZIO_ON_PATTERN);
            	} else {
            		irManager.transmit(CARRIER_FREQ_38K, VIZIO_OFF_PATTERN);
            	}
            	break;
            }
            case SONYTV_2014:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_40K, SONY_ON_PATTERN);
                } else {
                    irManager.transmit(CARRIER_FREQ_40K, SONY_OFF_PATTERN);
                }
                break;
            }
            case LG_NETCAST:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_38K, LG_ON_PATTERN);
                } else {
                    irManager.transmit(CARRIER_FREQ_38K, LG_OFF_PATTERN);
                }
                break;
            }
            case LG_WEBOS:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_38K, LG_ON_PATTERN);
                } else {
                    irManager.transmit(CARRIER_FREQ_38K, LG_OFF_PATTERN);
                }
                break;
            }
            default:
          {
            break;
          }
        }
        
    }
    /**
     * Same choice of carrier and patterns as transmitOldApi, but with the microsecond tables.
     */
    private void transmitNewApi(DeviceType type, Boolean on) {
    	
        switch(type) {
        	
            case SAMSUNGTV_SMART:
            case SAMSUNGTV_TIZEN:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_38K, SAMSUNG_ON_PATTERN_V2);
                } else {
                    irManager.transmit(CARRIER_FREQ_38K, SAMSUNG_OFF_PATTERN_V2);
                }
                break;
            }
            case VIZIO:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_38K, VIZIO_ON_PATTERN_V2);
                } else {
                    irManager.transmit(CARRIER_FREQ_38K, VIZIO_OFF_PATTERN_V2);
                }
                break;
            }
            case SONYTV_2014:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_40K, SONY_ON_PATTERN_V2);
                } else {
                    irManager.transmit(CARRIER_FREQ_40K, SONY_OFF_PATTERN_V2);
                }
                break;
            }
            case LG_NETCAST:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_38K, LG_ON_PATTERN_V2);
                } else {
                    irManager.transmit(CARRIER_FREQ_38K, LG_OFF_PATTERN_V2);
                }
                break;
            }
            case LG_WEBOS:
            {
                if (on) {
                    irManager.transmit(CARRIER_FREQ_38K, LG_ON_PATTERN_V2);
                } else {
                    irManager.transmit(CARRIER_FREQ_38K, LG_OFF_PATTERN_V2);
                }
                break;
            }
            default:
          {
            break;
          }
        }
        
    }
    
    /**
     * The first token is dropped, the second is read as a hex frequency code, and the third and
     * fourth are dropped. Every later token is converted from hex to decimal. Fewer than four
     * tokens throws IndexOutOfBoundsException, and a non-hex token throws NumberFormatException.
     */
    private String buildCountPattern (String dp) {

        String countPattern = "";

        // Drop the leading token
        List<String> tempDP = new ArrayList<String>(Arrays.asList(dp.split(" ")));
        tempDP.remove(0);
        
        // Example: code "006D" is 109, and 1000000 / (109 × 0.241246) ≈ 38028.9, which truncates
        // to 38028, the value of CARRIER_FREQ_38K.
        int frequencyHex = Integer.parseInt(tempDP.remove(0), 16);
        tempDP.remove(0);
        tempDP.remove(0);

        // Convert readable hex values to int values
        for (int i=0; i< tempDP.size(); i++) {
            tempDP.set(i, Integer.toString(Integer.parseInt(tempDP.get(i),16)));
        }

        // Convert the hex frequency code to a carrier frequency
        int patternTotal = (int)(MICROSECONDS_PER_SECOND / (frequencyHex * .241246));
        // Insert frequency to the top of the ir pattern 
        tempDP.add(0,Integer.toString(patternTotal));

        // Build countPattern string
        for (String s : tempDP){
            // Every value, the last one included, gets a trailing comma.
            countPattern += s + ",";
        }
        Logger.d("TAG", "Count Pattern: " + countPattern);
        return countPattern;
    }

    /**
     * Accepts the output of buildCountPattern directly, because String.split drops the trailing
     * empty string left by its final comma. The first value is the carrier in Hz, and the rest are
     * cycle counts that are each multiplied by whole microseconds per cycle.
     */
    private String buildDurationPattern (String dp) {

        String durationPattern = "";
        // Convert string to a list
        List<String> tempDP = new ArrayList<String>(Arrays.asList(dp.split(",")));
        // Frequency is in the first position
        int frequency = Integer.parseInt(tempDP.get(0));
        // Frequency (microseconds/second) / frequency (cycles/second) = microseconds/cycle
        int frequencyUpdate = MICROSECONDS_PER_SECOND / frequency; 
        // Remove frequency
        tempDP.remove(0);

        // Multiply every remaining value by frequencyUpdate
        for (int i=0; i< tempDP.size(); i++) {
            tempDP.set(i, Integer.toString(Integer.parseInt(tempDP.get(i)) * frequencyUpdate));
        }

        // Build durationPattern String
        for (String s : tempDP){
            durationPattern += s + ",";
        }
        Logger.d("TAG", "Frequency: " + frequency);
        Logger.d("TAG", "Duration Pattern: " + durationPattern);
        return durationPattern;
    }
    
    /**
     * Carrier frequencies in Hz, passed as the first argument to ConsumerIrManager.transmit.
     */
    private static final int CARRIER_FREQ_38K = 38028;
    private static final int CARRIER_FREQ_40K = 40638;

    // Samsung
    private static final int[] SAMSUNG_POWER_PATTERN_A =
    {
    	96, 24, 48, 24, 24, 24, 48, 24, 24, 24, 48, 24, 24, 24, 24, 24, 48, 24, 24, 24, 24, 24, 24,
    	24, 24, 1035
    };
    
    /**
     * Values alternate between emitter on and emitter off, starting with on, and are counted in
     * cycles of the 38K carrier.
     */
    private static final int[] SAMSUNG_OFF_PATTERN =
    {
    	172, 172, 21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21,
    	21, 21, 21, 64, 21, 64, 21, 21, 21, 21, 21, 64, 21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 64, 21, 64, 21, 21, 21, 1673
    };

    /**
     * Same frame as SAMSUNG_OFF_PATTERN except for a few off-times, for example the two where 64
     * takes the place of 21.
     */
    private static final int[] SAMSUNG_ON_PATTERN =
    {
    	172, 172, 21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 64, 21, 64, 21, 64, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 64, 21, 21,
    	21, 21, 21, 64, 21, 64, 21, 21, 21, 21, 21, 64, 21, 21, 21, 64, 21, 64, 21, 21, 21, 21, 21, 64, 21, 64, 21, 21, 21, 1673
    };

    // Vizio
    private static final int[] VIZIO_ON_PATTERN =
    {
    	343, 172, 21, 22, 21, 22, 21, 65, 21, 22, 21, 22, 21, 22, 21, 22, 21, 22, 21, 65, 21, 65, 21, 22, 21, 65, 21, 65, 21, 65, 21, 65, 21, 65, 21, 22, 21, 65,
    	21, 22, 21, 65, 21, 22, 21, 65, 21, 22, 21, 22, 21, 65, 21, 22, 21, 65, 21, 22, 21, 65, 21, 22, 21, 65, 21, 65, 21, 1673, 343, 86, 21, 3732
    };

    /**
     * Same lead-in and ending as VIZIO_ON_PATTERN; only the middle run of 22 and 65 off-times
     * differs.
     */
    private static final int[] VIZIO_OFF_PATTERN =
    {
    	343, 172, 21, 22, 21, 22, 21, 65, 21, 22, 21, 22, 21, 22, 21, 22, 21, 22, 21, 65, 21, 65, 21, 22, 21, 65, 21, 65, 21, 65, 21, 65, 21, 65, 21, 65, 21, 22, 
    	21, 65, 21, 22, 21, 22, 21, 65, 21, 22, 21, 22, 21, 22, 21, 65, 21, 22, 21, 65, 21, 65, 21, 22, 21, 65, 21, 65, 21, 1673, 343, 86, 21, 3732
    };
    
    // Sony
    private static final int[] SONY_ON_PATTERN =
    {
    	95, 24, 25, 24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25, 24, 
    	25, 24, 25, 24, 25, 1014,
        95, 24, 25, 24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25, 24, 
    	25, 24, 25, 24, 25, 1014,
        95, 24, 25, 24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25, 24, 
    	25, 24, 25, 24, 25, 24
    };

    /**
     * Three frames, each starting with 95, with the last value shortened to 24 instead of a long
     * gap.
     */
    private static final int[] SONY_OFF_PATTERN =
    {
    	95, 24, 48, 24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24,  48, 24, 25, 24, 
    	25, 24, 25, 24, 25, 990,
        95, 24, 48, 24, 48, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25, 24, 
    	25, 24, 25, 24, 25, 990,
        95, 24, 48, 24, 47, 24, 48, 24, 48, 24, 25, 24, 48, 24, 25, 24, 48, 24, 25, 24, 
    	25, 24, 25, 24, 25, 24
    };

    // LG
    private static final int[] LG_ON_PATTERN =
    {
    	341, 170, 22, 21, 22, 21, 22, 64, 22, 21, 22, 21, 22, 21, 22, 20, 22, 21, 22, 64, 22, 64, 22, 21, 22, 64, 22, 64, 22, 64, 22, 64, 22, 64, 22, 21, 22, 21,
    	22, 64, 22, 21, 22, 21, 22, 21, 22, 64, 22, 64, 22, 64, 22, 64, 22, 21, 22, 64, 22, 64, 22, 64, 22, 20, 22, 21, 22, 1547, 341, 85, 22, 3672, 341, 85, 22,
    	170
    };

    /**
     * LG_NETCAST and LG_WEBOS both use this table and LG_ON_PATTERN.
     */
    private static final int[] LG_OFF_PATTERN =
    {
    	341, 170, 22, 21, 22, 21, 22, 64, 22, 21, 22, 21, 22, 20, 22, 21, 22, 21, 22, 64, 22, 64, 22, 21, 22, 64, 22, 64, 22, 64, 22, 64, 22, 64, 22, 64, 22, 20,
    	22, 64, 22, 21, 22, 21, 22, 20, 22, 64, 22, 64, 22, 20, 22, 64, 22, 21, 22, 64, 22, 64, 22, 64, 22, 20, 22, 21, 22, 1547, 341, 85, 22, 3672, 341, 85, 22,
    	170
    };
    
    //New IR Patterns
	private static final int MICROSECONDS_PER_SECOND = 1000000;
    
    //Samsung
    private static final int[] SAMSUNG_POWER_PATTERN_B =
    {
    	4420, 4420, 520, 1638, 520, 1638, 520, 1638, 520, 520, 520, 520, 520, 520, 520, 520, 520, 520, 520, 1638, 520, 1638, 520, 1638, 520, 520, 520, 520, 520, 520,
    	520, 520, 520, 520, 520, 520, 520, 1638, 520, 520, 520, 520, 520, 520, 520, 520, 520, 520, 520, 520, 520, 1638, 520, 520, 520, 1638, 520, 1638, 520, 1638,
    	520, 1638, 520, 1638, 520, 1638, 520, 46748
    };
    
    /**
     * Each value is the older count times 26 µs (the integer µs per cycle at 38028 Hz): 172 × 26 =
     * 4472, 21 × 26 = 546, 64 × 26 = 1664 and 1673 × 26 = 43498.
     */
    private static final int[] SAMSUNG_OFF_PATTERN_V2 =
    {
    	4472, 4472, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 546, 
    	546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 1664, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546, 
    	546, 1664, 546, 1664, 546, 546, 546, 43498
    };
    
    /**
     * Scaled from SAMSUNG_ON_PATTERN by 26 µs per cycle, so the two Samsung V2 tables differ at
     * the same positions as the older pair.
     */
    private static final int[] SAMSUNG_ON_PATTERN_V2 =
    {
        4472, 4472, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 546, 1664, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 546,
    	546, 546, 546, 546, 546, 1664, 546, 546, 546, 546, 546, 1664, 546, 1664, 546, 546, 546, 546, 546, 1664, 546, 546, 546, 1664, 546, 1664, 546, 546, 546, 546, 
    	546, 1664, 546, 1664, 546, 546, 546, 43498
    };
    
    // Vizio
    private static final int[] VIZIO_ON_PATTERN_V2 =
    {
    	8918, 4472, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 572, 546, 572, 546, 572, 546, 572, 546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 1690, 546, 1690,
    	546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 572, 546, 1690, 546, 572, 546, 1690, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 1690, 546, 572, 546,
    	1690, 546, 572, 546, 1690, 546, 1690, 546, 43498, 8918, 2236, 546, 97032
    };
    
    /**
     * Scaled by 26 µs per cycle from VIZIO_OFF_PATTERN: 343 × 26 = 8918, 22 × 26 = 572 and 65 × 26
     * = 1690.
     */
    private static final int[] VIZIO_OFF_PATTERN_V2 =
    {
        8918, 4472, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 572, 546, 572, 546, 572, 546, 572, 546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 1690, 546, 1690,
    	546, 1690, 546, 1690, 546, 1690, 546, 572, 546, 1690, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 572, 546, 572, 546, 1690, 546, 572, 546, 1690, 546, 1690,
    	546, 572, 546, 1690, 546, 1690, 546, 43498, 8918, 2236, 546, 97032
    };
    
    // Sony
    private static final int[] SONY_ON_PATTERN_V2 =
    {
    	2280, 576, 600, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 24336,
    	2280, 576, 600, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 24336,
    	2280, 576, 600, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 576
    };


    /**
     * Uses the 40638 Hz carrier, so the scale is 24 µs per cycle: 95 × 24 = 2280, 24 × 24 = 576,
     * 25 × 24 = 600 and 990 × 24 = 23760.
     */
    private static final int[] SONY_OFF_PATTERN_V2 =
    {
    	2280, 576, 1152, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 23760,
    	2280, 576, 1152, 576, 1152, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 23760,
    	2280, 576, 1152, 576, 1128, 576, 1152, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 1152, 576, 600, 576, 600, 576, 600, 576, 600, 576
    };


    // LG
    private static final int[] LG_ON_PATTERN_V2 =
    {
    	8866, 4420, 572, 546, 572, 546, 572, 1664, 572, 546, 572, 546, 572, 546, 572, 520, 572, 546, 572, 1664, 572, 1664, 572, 546, 572, 1664, 572, 1664, 572, 1664,
    	572, 1664, 572, 1664, 572, 546, 572, 546, 572, 1664, 572, 546, 572, 546, 572, 546, 572, 1664, 572, 1664, 572, 1664, 572, 1664, 572, 546, 572, 1664, 572, 1664,
    	572, 1664, 572, 520, 572, 546, 572, 40222, 8866, 2210, 572, 95472, 8866, 2210, 572, 4420
    };
    
    /**
     * Scaled by 26 µs per cycle from LG_OFF_PATTERN: 341 × 26 = 8866, 22 × 26 = 572 and 1547 × 26
     * = 40222.
     */
    private static final int[] LG_OFF_PATTERN_V2 =
    {
    	8866, 4420, 572, 546, 572, 546, 572, 1664, 572, 546, 572, 546, 572, 520, 572, 546, 572, 546, 572, 1664, 572, 1664, 572, 546, 572, 1664, 572, 1664, 572, 1664,
    	572, 1664, 572, 1664, 572, 1664, 572, 520, 572, 1664, 572, 546, 572, 546, 572, 520, 572, 1664, 572, 1664, 572, 520, 572, 1664, 572, 546, 572, 1664, 572, 1664,
    	572, 1664, 572, 520, 572, 546, 572, 40222, 8866, 2210, 572, 95472, 8866, 2210, 572, 4420

    };
}
