/*
 * Text helpers for the app. They compare versions, map full-width characters to ASCII and show one
 * reused Toast. They also parse integers leniently, join lists, and rewrite size tags in image
 * URLs. They format timestamps and elapsed times, the latter through string resources.
 */
package com.selrilio.util;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.selrilio.summer.R;

import java.util.List;
import java.util.Locale;

public class Util4Txt {
    private static Toast toast;
    private static String lastToastTxt;

	/**
	 * Compares numeric dot-separated segments left to right and returns true only when server is
	 * newer. "1.2.10" over "1.2.9" is true, and "1.2" against "1.2.0" is false because the longer
	 * local wins a tie. A null server gives false, and a non-numeric segment makes Integer.valueOf
	 * throw out of the method.
	 */
	public static boolean checkVersion(String server, String local) {
		boolean res=false;
		if(server!=null){
			System.out.println(server+"->"+local);
			String [] tabArr1=server.split("\\.");
			String [] tabArr2=local.split("\\.");
			int len1=tabArr1.length,len2=tabArr2.length,len=Math.min(len1, len2);
			int flag=0;
			for(int i=0;i<len;i++){
				int n1=Integer.valueOf(tabArr1[i]),n2=Integer.valueOf(tabArr2[i]);
				if(n1==n2){ //相同，继续判断
					continue;
				}else if(n1>n2){ //可更新
					flag=1;
					break;
				}else{ //当前版本高
					flag=-1;
					break;
				}
			}
			if(flag==0&&len1!=len2){
				if(len1>len2){
					flag=1;
				}else{
					flag=-1;
				}
			}
			
			if(flag>0){
				res=true;
			}
		}
		
		return res;
	}
	
	public static String toDBC(String bSTR) {
		char[] c = bSTR.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Maps the ideographic space U+3000 to a space and the full-width forms U+FF01 to
			// U+FF5E onto ASCII 33 to 126 by subtracting 65248, e.g. 'Ａ' (65313) becomes 'A' (65).
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
	
	public static void toast(Context context, String txt) {
		txt=toDBC(txt);
		// One Toast is shared across calls, so after the first call the context passed in is
		// ignored and a new text replaces the one on screen.
		if(toast!=null){
			toast.setText(txt);
			toast.setDuration(Toast.LENGTH_LONG);
		}else{			
			toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
			if (toast.getView() != null) {
				TextView messageTextView;
				messageTextView = (TextView) toast.getView().findViewById(android.R.id.message);
				messageTextView.setTextSize(15);
			}
		}
		toast.show();
	}
	
	/**
	 * Null, empty or unparsable text gives 0.
	 */
	public static int getInt(String o){
		int n=0;
		try {
			if(!isNull(o)){
				n=Integer.valueOf(o);
			}
		} catch (Exception e) {}
		
		return n;
	}
	
	public static boolean isNull(Object obj){
		return obj==null||obj.toString().isEmpty();
	}
	
	public static String list2str(List<String> list){
		StringBuilder sb=new StringBuilder();
		if(list!=null){
			for(String s:list){
				sb.append(",").append(s);
			}
			// Drops the leading comma, so ["a","b"] gives "a,b"; a null or empty list gives "".
			if(sb.length()>0)sb.deleteCharAt(0);
		}
		
		return sb.toString();
	}
	
	public static String formatAvatarUrl(String src, String level){
		 if(src==null)src="";
		 return src.replaceAll("=AO|=AS|=AB|=AM|=AN", "="+level);
	}
	
	public static String formatAvatarUrl(JsonElement element, String level){
		String src="";
		if(element!=null&&!element.isJsonNull()){
			src=element.getAsString().replaceAll("=AO|=AS|=AB|=AM|=AN", "="+level);
		}
		 
		return src;
	}
	
	public static String formatFlowerUrl(String src, int level){
		 if(src==null)src="";
		 if(src.toUpperCase().contains("_G")){
			 return src.replaceAll("_G180|_G80", "_G"+level);
		 }else{
			 // With no "_G" tag the level goes before the last dot, so "x/f.png" with 120 becomes
			 // "x/f_G120.png".
			 int i=src.lastIndexOf(".");
				 
			 return src.substring(0, i)+"_G"+level+src.substring(i);
		 }
		 
	}
	
	public static String formatPicUrl(String src, String level){
		 if(src==null)src="";
		 return src.replaceAll("=PO|=PS|=PM|=PN", "="+level);
	 }
	
	
	public static String formatDt(long dt) {
		return String.format(Locale.getDefault(), "%1$tm/%1$td %1$tH:%1$tM", dt);
	}
	
	 public static String countDifTime(long disTime, Context context){
	        // disTime is in milliseconds; a month counts as 30 days, a year as 12 such months, and
	        // anything under a minute shows as 1.
	        int min = (int)(disTime/(1000*60));
	        int hour = min/60;
	        int day = hour/24;
	        int month = day/30;
	        int year = month/12;
	        String res;

	        if(min<60){
	            min=Math.max(min, 1);
	            // Every "3" is removed from the resource text before the count is put in front of
	            // it.
	            res=min+context.getString(R.string.time_ago_min).replace("3", "");
	        }
	        else if(hour<24){
	            res=hour+context.getString(R.string.time_ago_hour).replace("3", "");
	        }else if(day<30){
	            res=day+context.getString(R.string.time_ago_day).replace("3", "");
	        }else if(month<12){
	            res=month+context.getString(R.string.time_ago_month).replace("3", "");
	        }else{
	            res=year+context.getString(R.string.time_ago_year).replace("3", "");
	        }

	        return res;
	    }
	 
	public static void main(String args[]){
		System.out.println(String.format(Locale.getDefault(), "%1$tm/%1$td %1$tH:%1$tM", System.currentTimeMillis()));
	}

}
