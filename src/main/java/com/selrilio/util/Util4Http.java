/*
 * Sends simple GET and POST requests and returns the reply as a raw stream, a decoding reader or
 * the whole body as text. getConnection sets a fixed User-agent and the instance's timeouts on
 * each connection. The reader methods take the charset from the response Content-Type through
 * getEncode. string4StreamReader drains and closes whatever reader they return. Errors are logged
 * through Util4Logger and come back as null readers or an empty string instead of exceptions.
 */
package com.selrilio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util4Http {
	/**
	 * Both timeouts are in seconds; getConnection multiplies them by 1000, so the default 10
	 * becomes 10000 ms.
	 */
	private int connectTimeOut=10, readTimeOut=10;
	
	public Util4Http(){}
	
	public Util4Http(int connectTimeOut){
		this.connectTimeOut=connectTimeOut;
	}

	public int getConnectTimeOut() {
		return connectTimeOut;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	// charset from the Content-Type header, "gbk" if none is found
	private String getEncode(String contentType){
		String encode="gbk";
		try {
			// The lookbehind keeps "charset=" out of the match, so "text/html; charset=UTF-8"
			// yields "UTF-8"; a null Content-Type makes matcher throw, and the catch keeps the
			// default.
			Pattern p=Pattern.compile("(?<=charset=)([\\w-]*)",Pattern.CASE_INSENSITIVE);
			Matcher m=p.matcher(contentType);
			if(m.find()){
				encode=m.group();
			}
		} catch (Exception e) {}

		return encode;
	}
	
	public HttpURLConnection getConnection(String address) throws Exception{
		URL url = new URL(address);
		
		// The connection is only configured here, not connected, so callers can still add headers
		// or enable output.
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestProperty("User-agent", "Mozilla/5.0");
		connection.setConnectTimeout(this.getConnectTimeOut()*1000);
		connection.setReadTimeout(this.getReadTimeOut()*1000);
		
		return connection;
	}
	
	
	public String string4StreamReader(InputStreamReader isr) {
		StringBuilder result = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				// Each line gets CRLF and the final trim drops the last one, so lines "a" and "b"
				// become "a\r\nb".
				result.append(line).append("\r\n");
			}
			br.close();
			return result.toString().trim();
		} catch (Exception e) {
			// A null reader from a failed request fails here too, so the string helpers return ""
			// on any error.
			Util4Logger.printWithTime("string4StreamReader:" + e.getMessage());
			return "";
		}finally {
			try {
				if(br != null)br.close();
				if(isr != null)isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public InputStreamReader post4StreamReader(String wholeReqUrl) {
		InputStreamReader isr = null;
		try {
			
			// Only the first '?' splits, so "h/p?a=1&b=2" posts "a=1&b=2" to "h/p"; without '?'
			// the body is empty and nothing is written.
			int index=wholeReqUrl.indexOf("?");
			String reqUrl, params;
			if(index>-1){
				reqUrl=wholeReqUrl.substring(0, index);
				params=wholeReqUrl.substring(index+1);
			}else{
				reqUrl=wholeReqUrl;
				params="";
			}
			
			isr=post4StreamReader(reqUrl, params, null);
		} catch (Exception e) {
			e.printStackTrace();
			Util4Logger.printWithTime("post4StreamReader1:" + e.getMessage()+"："+wholeReqUrl);
		}

		return isr;
	}
	
	
	public InputStreamReader post4StreamReader(String reqUrl, String params, String cookie){
		InputStreamReader isr = null;
		try {
			// Whitespace in the body becomes %20, e.g. "q=a b" is sent as "q=a%20b", and the body
			// is written as UTF-8.
			params=params.replaceAll("\\s", "%20");
			HttpURLConnection conn = getConnection(reqUrl);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Headers must be set before getOutputStream or getContentType, because either call
			// connects.
			if(cookie!=null)conn.setRequestProperty("Cookie", cookie);
			if(params != null && !"".equals(params)){
				OutputStreamWriter osr=new OutputStreamWriter(conn.getOutputStream(), "utf-8");
				osr.write(params);
				osr.flush();
				osr.close();
			}
			
			// getContentType sends the request and waits for the response, so the body must
			// already be fully written and closed.
			String type = getEncode(conn.getContentType());
			if(type!=null){
				isr=new InputStreamReader(conn.getInputStream(), type);
			}else{
				isr=new InputStreamReader(conn.getInputStream());
			}

		} catch (Exception e) {
			Util4Logger.printWithTime("post4StreamReader2:" + e.getMessage()+"："+reqUrl);
		}

		return isr;
	}
	
	
	
	public InputStreamReader get4StreamReader(String address) {
		InputStreamReader isr=null;
		 try {
			address=address.replaceAll("\\s", "%20");
			HttpURLConnection conn = getConnection(address);

			String type = getEncode(conn.getContentType());
			if(type!=null){
				isr=new InputStreamReader(conn.getInputStream(), type);
			}else{
				isr=new InputStreamReader(conn.getInputStream());
			}

		} catch (Exception e) {
			e.printStackTrace();
			Util4Logger.printWithTime("get4StreamReader:" + e.getMessage()+"："+address);
		}

		return isr;
	}
	
	
	public InputStream get4Stream(String address) {
		InputStream is=null;
		try {
			address=address.replaceAll("\\s", "%20");
			HttpURLConnection conn = getConnection(address);
			getEncode(conn.getContentType());

			// The byte stream is returned unclosed, and the caller must close it.
			is=conn.getInputStream();
		} catch (Exception e) {
			Util4Logger.printWithTime("get4StreamReader:" + e.getMessage()+"："+address);
		}
		
		return  is;
	}
	
	
	public String get4String(String address) {
		InputStreamReader is=this.get4StreamReader(address);
		// Returns the trimmed body, or "" when the request failed.
		return this.string4StreamReader(is);
	}
	
	public String post4String(String address, String args, String cookie) {
		InputStreamReader is=this.post4StreamReader(address, args, cookie);
		return this.string4StreamReader(is);
	}
	public String post4String(String address, String args) {
		InputStreamReader is=this.post4StreamReader(address, args, null);
		return this.string4StreamReader(is);
	}
	public String post4String(String address) {
		InputStreamReader is=this.post4StreamReader(address);
		return this.string4StreamReader(is);
	}

	
	private String encodeParam(String param){
		StringBuffer sb=new StringBuffer();
		int index=param.indexOf("?");
		index=param.indexOf("=");
		sb.append("&");
		
		return sb.toString();
	}
	
	public static void main(String args[]){
		Util4Http http=new Util4Http();
		String url="http://api.map.baidu.com/location/ip?ak=YOUR_BAIDU_AK&ip=203.0.113.1&coor=bd09ll";
		
		
		String result=http.post4String(url);
		
		System.out.println(result);
		
	}
	
}
