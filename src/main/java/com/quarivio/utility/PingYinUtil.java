/*
 * Converts Chinese text to pinyin with pinyin4j and derives an uppercase index letter from the
 * first character of a name. PinyinComparator uses that letter to sort contacts by linkman name. A
 * character with several readings always takes the first reading pinyin4j returns.
 */
package com.quarivio.utility;

import cn.ixmera.czbs.bean.Contact;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PingYinUtil {

    //将字符串中的中文转化为拼音,其他字符不变
    public static String getPingYin(String inputString) 
    {  
        // Lowercase output with no tone marks, with ü written as v.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat(); 
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE); 
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE); 
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        // The input must be non-null; surrounding whitespace is trimmed and inner characters are
        // kept.
        char[] input = inputString.trim().toCharArray();
        String output = "";

        try {
            for (int i = 0; i < input.length; i++) {
                // Only characters in U+4E00–U+9FA5 are converted, so "张a" becomes "zhanga" and
                // other characters pass through unchanged.
                if (java.lang.Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(
                    		input[i], format);
                    output += temp[0];
                } 
                else
                    output += java.lang.Character.toString(input[i]);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // On a format error, the text built so far is returned.
            e.printStackTrace();
        }
        return output; 
    } 
    /**
     * Only the first character counts. A Han character in U+4E00–U+9FBB gives the first letter of
     * its first reading, an ASCII letter gives itself, and anything else, including an empty
     * string, gives "#". The result is uppercased, so "bob" gives "B" and "3x" gives "#".
     */
    public static String converterToFirstSpell(String chines) {
        String pinyinName = "";
        char[] nameChar = chines.toCharArray();
        char temp = 0;
        if(nameChar.length != 0){
        	temp = nameChar[0];
        }
      
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        if(temp >= 0x4e00 && temp <= 0x9fbb){
            try {
                pinyinName += (PinyinHelper.toHanyuPinyinStringArray(
                        temp, defaultFormat))[0].charAt(0);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
        }else if ((temp >= 'A' && temp <= 'Z') || (temp >= 'a' && temp <= 'z')) {  
            pinyinName += String.valueOf(temp);  
        }else if (temp >= 'A' && temp <= 'Z' ){
        	pinyinName += String.valueOf(temp) ;
        }
        else{
        	pinyinName += "#";
        }
        return pinyinName.toUpperCase();  
    }
    
    /**
     * Link man names must be non-null. The first two branches act only when one key is above 'Z';
     * for letters and '#', the plain character comparison decides, which puts '#' (0x23) before
     * 'A'.
     */
    public static class PinyinComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact o1, Contact o2) {
           
            char char1  =  converterToFirstSpell(o1.getLinkManName())
            		.toUpperCase().charAt(0);
            char char2 = converterToFirstSpell(o2.getLinkManName())
            		.toUpperCase().charAt(0);
            if(char2 > 'Z' && char1 < 'Z' && char1 > 'A'){
            	return -1;
    		}else if(char1 > 'Z' && char2 < 'Z' && char2 > 'A'){
    			return 1;
    		}else{
    			return Character.valueOf(char1).compareTo(
    					Character.valueOf(char2));
             }
        }

    }
}
