/*
 * Static string helpers: hex encoding and parsing, chat timestamps labelled today or yesterday
 * with 12-hour handling, random alphanumeric strings, digit, length and coordinate-shape checks,
 * and display widths that count Chinese characters as double.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import app.resources.ResourceIds3;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public abstract class StringUtil{
	
	/**
	 * @param bytes 字节数组
	 * @return 16进制表示的字符串
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder("");
		// Null or empty input yields null, not an empty string.
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			String s = Integer.toHexString(v);
			// Integer.toHexString drops leading zeros, so small bytes are padded; e.g. 0x0A gives
			// "a", written as "0a".
			if (s.length() < 2) {
				hex.append(0);
			}
			hex.append(s);
		}
		return hex.toString();
	}
	
	 /** 
     * 当天的显示格式为“今天 HH:mm”，昨天的显示格式为“昨天 HH:mm”
     * 其他日期在 isCurYearPara 为 true 时显示为MM-dd HH:mm
     * 示例：06-01 16:37 
     * 否则显示为yyyy-MM-dd HH:mm 
     * 示例：2011-11-11 16:37
     * @param strDate
     * string with the format of yyyy-MM-dd HH:mm ,
     * for example 2011-11-11 16:37
     * @param isCurYearPara
     * true to leave the year out
     */  
    public static String formatChatTime(String strDate, Context context, boolean isCurYearPara){  
    	// Fixed offsets assume yyyy-MM-dd HH:mm; e.g. "2011-11-11 16:37" gives hour 16 and minute
    	// 37, while a shorter string throws StringIndexOutOfBoundsException.
    	int hour = Integer.valueOf(strDate.substring(11,13));
    	int min = Integer.valueOf(strDate.substring(14,16));
    	boolean isAPM24Format = DateFormat.is24HourFormat(context);
    	boolean amFormat = false;
    	// In 12-hour mode, 0 becomes 12 am, 12 stays pm, 1 to 11 are am, and 13 to 23 drop by 12
    	// as pm; e.g. 16 becomes 4 pm.
    	if (!isAPM24Format) {
    		 if (hour == 0) {
    			 hour = 12;
    			 amFormat = true; 
    		 } else if (hour == 12) {
    			 amFormat = false;
             } else if (hour > 0 && hour < 12) {
            	 amFormat = true;	
             } else if (hour > 12 && hour<24) {
            	 amFormat = false;
            	 hour -= 12; //convert to 12 hour formatting
             } 
    	}	
    	
        // A string that TimeUtil cannot parse is returned unchanged.
        Date date = TimeUtil.parseDate(strDate);
        if (null == date) {
        	return strDate;
        }
    	 //to modify date object 
    	date.setHours(hour);
    	date.setMinutes(min);
        
        StringBuilder sb = new StringBuilder();
        String strTime = null;
        String strDay = null;
        if(DateUtils.isToday(date.getTime())){  
            strTime = new SimpleDateFormat("HH:mm").format(date);  
            strDay = context.getResources().getString(ResourceIds3.today);
        }  
        else if(isYesterday(date)){  
            strTime = new SimpleDateFormat("HH:mm").format(date);  
            strDay = context.getResources().getString(ResourceIds3.yesterday);
        }  
        else{  
        	// Only dates other than today and yesterday get a trailing space before any am/pm
        	// marker.
        	if (isCurYearPara == true) {
        		strTime= new SimpleDateFormat("MM-dd HH:mm").format(date)+" ";
        	} else {
        		strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)+" "; 
        	}	
        }
        
    	if(!isAPM24Format){
    		String amfix = context.getResources().getString(ResourceIds3.am);
    		String pmfix = context.getResources().getString(ResourceIds3.pm);
    		// When the localized am string contains "am", the marker follows the time, otherwise
    		// it precedes it; e.g. today at 16:37 gives the today label, a space, "04:37", then
    		// the pm string.
    		if(amfix.contains("am")){
    			if (strDay != null) {
            		sb.append(strDay).append(" ").append(strTime).append(amFormat ? amfix : pmfix);
            	} else {
            		sb.append(strTime).append(amFormat ? amfix : pmfix);
            	}
    		}else{
    			if (strDay != null) {
            		sb.append(strDay).append(" ").append(amFormat ? amfix : pmfix).append(strTime);
            	} else {
            		sb.append(amFormat ? amfix : pmfix).append(strTime);
            	}
    		}
    	}
    	else{
    		if (strDay != null) {
        		sb.append(strDay).append(" ").append(strTime);
        	} else {
        		sb.append(strTime);
        	}
    	}
    	return sb.toString();
    }  
    
    /** 
     * 将十六进制的字符串转换成long类型数据
     * 如果字符串不是十六进制，转换出错返回 -1
     */  
    public static long parseHexLong(String src) {  
        try {    
            // Null, empty or non-hex input and values beyond the long range return -1; e.g. "ff"
            // gives 255.
            return Long.valueOf(src, 16);    
        } catch (Exception e) {    
            return -1;    
        }
    }
    
    /**
     * generate random String of letters and digits
     */
    public static String randomString(int length){
    	String randomString = "";
		char tempChar = ' ';
		 Random random = new Random();
	    // Each character is a digit with even odds, otherwise an ASCII letter of either case with
	    // even odds; a length of zero or less returns an empty string.
	    for(int i=0;i<length;i++){
		      boolean isLetters = random.nextBoolean();
		      if(isLetters){
		    	  boolean isUpperCast = random.nextBoolean();
		    	  if (isUpperCast)
		    		  tempChar = (char) (65 + random.nextInt(26));//upper case
		    	  else {
		    		  tempChar = (char) (97 + random.nextInt(26));//lower case
				  }
		    } else {
		    	  // Turns the random 0 to 9 into its digit character.
		    	  tempChar=String.valueOf(random.nextInt(10)).charAt(0);
		      }
	    	randomString = randomString + tempChar;
	     }
	    return randomString;
    }
    
    /**
     * whether the char is a Chinese character
     */
    public static boolean isChineseChar(char input){
        // Covers only U+4E00 to U+9FA5 of the CJK Unified Ideographs; extension blocks and
        // punctuation do not count.
        return (input >= 0x4E00 && input <= 0x9FA5);
    }
    
    /**
     * verify whether address is the coordinate format string
     */
    public static boolean isCoordinate(String str) {
    	if (isEmpty(str)) {
			return false;
		} else {
			// Only the shape is checked: exactly one comma, a first part starting with "(" and a
			// second ending with ")"; e.g. both "(1.5,2)" and "(a,b)" pass.
			String[] latAndlong = str.split(",");
			if (latAndlong.length != 2) {
				return false;
			}
		
			if (!latAndlong[0].startsWith("(")) {
				return false;
			}
			
			if (!latAndlong[1].endsWith(")")) {
				return false;
			}
			return true;
		}
	}	
    
    /**
     * @param str
     * 需要判断的字符串
     * @return
     * true 字符串为空 或者为null false 不为空 或者不为null
     */
    public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
        }
        // A whitespace-only string is not empty here.
        if ("".equals(str)) {
			return true;
		}
        return false;
    }
    
    public static boolean isDigits(String str) {
        if (isEmpty(str)) {
			return false;
        }
        char[] chars = str.toCharArray(); 
		for (char ch : chars) {
			// Only ASCII digits pass, so signs, decimal points and digits from other scripts
			// return false.
			if (!"0123456789".contains(new Character(ch).toString())) {
				return false;
            }
        }
		return true;
    }
    
    
    public static boolean isLengthInRange(String str) {
    	// Accepts lengths 4 through 16 inclusive; a null string throws NullPointerException.
    	int length = str.length();
        if (length < 4 || length > 16) {
			return false;
		}
    	return true;
	}
    
    public static boolean isValidLength(String str){
    	boolean falg = false;
    	falg = isLengthInRange(str);
    	if (falg) {
			return true;
        } else {
			return false;
        }
    }
    
   /**
    * True only when the date falls on the calendar day before today, using the local time zone.
    */
   public static boolean isYesterday(Date date) {
	   Calendar nowCal = Calendar.getInstance();
	   // Stepping back a day through Calendar crosses year ends, e.g. on January 1 it matches
	   // December 31 of the previous year.
	   nowCal.add(Calendar.DAY_OF_YEAR, -1);
	   Calendar dateCal = Calendar.getInstance();
	   dateCal.setTime(date);
	  if ((dateCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)) &&
		  (dateCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR))) {
			return true;
	   }
	   return false;
	}
   
   public static String trimToNull(String str) {
	   // Null or empty gives null, but a whitespace-only string trims to an empty string.
	   if (isEmpty(str)) {
		   return null;
	   }
	   return str.trim();
   }

   public static int getDisplayWidth(String value) {
		int width = 0;
		for (int i = 0; i < value.length(); i++) {
			// Characters in U+4E00 to U+9FA5 count two columns and any other char one; e.g. "ab中"
			// gives 4.
			if (value.substring(i, i + 1).matches("[\u4E00-\u9FA5]")) {
				width = width + 2;
			} else {
				width = width + 1;
			}
		}
		return width;
	}
    

    /**
     * Same rules as isDigits: non-empty and ASCII digits only.
     */
    public static boolean isNumeric(String str) {
        return isDigits(str);
    }
}
