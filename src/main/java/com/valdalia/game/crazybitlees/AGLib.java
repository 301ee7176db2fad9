/*
 * Static helpers shared by the game: raw file read and write, a multipart HTTP POST, lenient
 * string-to-number parsing, splitting on "|", choosing a writable storage folder and opening a
 * store page. reWriteRecordStore ties several of them together: getGPath picks the folder,
 * readFile and explode load the "|" separated settings file, and writeFile saves it back. The
 * file, network and parsing helpers swallow their exceptions and report failure only through null,
 * false, 0 or empty results; a malformed URL passed to netSender is the one exception that is
 * thrown.
 */
package com.valdalia.game.crazybitlees;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class AGLib {

	public static boolean statusDemo = true;
	public static boolean statusSamsung = false;
	/**
	 * Package whose store page buy opens, with uriFirst put in front of it.
	 */
	public static String packageStrBuy="com.example_studio.game.crazybeetles";
	/**
	 * Package name used to build the internal settings folder in getGPath.
	 */
	public static String packageStr="com.example_studio.game.crazybitlees";
	public static String uriFirst="market://details?id=";

	/**
	 * Keeps none of its arguments; every member of the class is static.
	 */
	public AGLib(boolean gw,String gp,int idRes) {

	}

	/**
	 * Writes the whole array to fileName, appending when append is true and truncating otherwise.
	 * Failures are ignored and the stream is closed either way; a null append fails on unboxing
	 * inside the try, so nothing is written.
	 */
	public static void writeFile(String fileName, byte[] data, Boolean append) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(fileName, append);
			os.write(data, 0, data.length);
		} catch (Exception e) {
			;
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads is one byte at a time to its end and always closes it. It returns null if any read
	 * fails, because buffer is set only after the loop finishes.
	 */
	public static byte []  readFile(InputStream is){
		byte [] buffer=null;

		try {
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			int readInt=-1;
			while ((readInt = is.read()) != -1) {
				byteArray.write( readInt );
			}
			buffer=byteArray.toByteArray( );
			byteArray.flush();
			byteArray.close();
		} catch (Exception e) {
		}finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception ex) {
				}
			}
		}

		return buffer;
	}

	/**
	 * Builds a random multipart boundary of 10 to 20 characters drawn from text: round(random*10)
	 * is 0..10, so a random value of 0.37 gives 4 and a 14-character string.
	 */
	public static String retBoundary(){
		String text="QWERTYUI09763613265OPASDFGH4564747JKLZMNXCVasdfghjklmnbvcxzpoqiwueyrt0124983257734";
		String retStr="";
		int countBoundary = (int)(Math.round(Math.random()*10)+10);
		for(int i=0; i < countBoundary; i++){
			retStr+=text.charAt((int)Math.round(Math.random()*(text.length()-1)));
		}
		return retStr;
	}

	/**
	 * POSTs a multipart/form-data body holding a single "code" field with ID_DEVICE, followed by
	 * buffer's raw bytes when it has any. It returns the response body only on HTTP 200; any other
	 * status or any exception yields null.
	 */
	public static byte []  netSender(String in_url, byte[] buffer, int ID_DEVICE, String boundary) throws IOException {
		byte []  byteBuff = null;
		URL url = new URL(in_url);
		HttpURLConnection httpConnection = null;
		InputStream is =null;
		OutputStream os = null;

		try {
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size, so the body is streamed without
			// a Content-Length header.
			httpConnection.setChunkedStreamingMode(0);
			// Connecting and reading each time out after 15 seconds, and a timeout ends in a null
			// result.
			httpConnection.setConnectTimeout(15*1000);
			httpConnection.setReadTimeout(15*1000);


			httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			byte [] b;
			b = ("--"+boundary+"\r\n").getBytes();
			byteArray.write(b);
			// The field ends with a boundary line that has no line break, so whatever is written
			// next decides how the body closes.
			b = ("Content-Disposition: form-data; name=\"code\"\r\n\r\n"+ID_DEVICE+"\r\n--"+boundary).getBytes();
			byteArray.write(b);
			// buffer is appended verbatim after a line break, so it has to carry its own part
			// headers and content; the closing "--" follows its last byte directly.
			if(buffer!=null && buffer.length>0){
				b = "\r\n".getBytes();
				byteArray.write(b);
				byteArray.write(buffer);// write entire buffer to ByteArrayOutputStream
			}
			// Without buffer this turns the last boundary into the closing "--boundary--" marker.
			b = "--\r\n".getBytes();
			byteArray.write(b);
			os = new BufferedOutputStream(httpConnection.getOutputStream());

			os.write(byteArray.toByteArray( ));
			os.close();
			byteArray.flush();
			byteArray.close();

			// Any status other than 200 skips the read and leaves byteBuff null.
			if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				is = new BufferedInputStream(httpConnection.getInputStream());
				ByteArrayOutputStream byteArray1 = new ByteArrayOutputStream();
				byte [] b1=new byte[1000];
				int readInt=-1;
				while ((readInt = is.read( b1 )) != -1) {
					byteArray1.write( b1,0,readInt );
				}
				byteBuff=byteArray1.toByteArray( );
				byteArray1.flush();
				byteArray1.close();
			}
		} catch (Exception ex) {

		} finally{
			try{
				if(os!=null)os.close();
				if(is!=null)is.close();
				if(httpConnection!=null)httpConnection.disconnect();
			}catch(Exception ex){

			}
		}
		return byteBuff;
	}

	/**
	 * Deletes file if it exists and ignores failures; following File.delete, a folder is removed
	 * only when it is empty.
	 */
	public static void delete(String file){
		try{
			File saveDir = new File(file);
			if (saveDir.exists()) {
				saveDir.delete();
			}
		}catch(Exception ex){

		}
	}

	/**
	 * Returns true only for "true" in any letter case; anything else, null included, gives false.
	 */
	public static boolean rb(String s){
		boolean value=false;
		try{
			value=Boolean.valueOf(s);
		}catch(Exception ex){;}
		return value;
	}

	/**
	 * Parses s as a float and returns 0 for null or malformed text.
	 */
	public static float rf(String s){
		float value=0;
		try{
			value=Float.valueOf(s);
		}catch(Exception ex){;}
		return value;
	}

	/**
	 * Parses s as an int and returns 0 on failure, so "12" gives 12 and "1.5" gives 0.
	 */
	public static int ri(String s){
		int value=0;
		try{
			value=Integer.valueOf(s);
		}catch(Exception ex){;}
		return value;
	}

	/**
	 * Splits str at each occurrence of exp and trims every piece. Text without a match yields one
	 * element, so "a | b" split on "|" gives {"a","b"}.
	 */
	public static String[] explode(String exp,String str) {
		Vector <String>v=new Vector<String>();
		while(true){
			int b=str.indexOf(exp);
			if(b==-1){v.add(str.trim()); break;}
			else{v.add(str.substring(0,b).trim());str=str.substring(b+1);}
		}
		String array[] = new String[v.size()];
		for (int i = 0; i < v.size(); i++) {
			array[i] =v.elementAt(i) ;
		}
		return array;
	}

	/**
	 * Splits on "|" into a fixed array of 20 trimmed slots. Slots past the last field stay null,
	 * so "a|b" gives "a", "b" and 18 nulls; reWriteRecordStore treats those nulls as empty fields.
	 */
	public static String[] explode(String str) {
		String array[] = new String[20];
		int i=0;
		while(true){
			int b=str.indexOf("|");
			if(b==-1){array[i] =str.trim(); break;}
			else{array[i] =str.substring(0,b).trim();str=str.substring(b+1);}
			i++;
		}
		return array;
	}

	/**
	 * Returns a writable folder path ending in "/" and creates the folder if needed. It tries the
	 * app's setup folder under the data directory first, then a folder on external storage, and
	 * otherwise returns an empty string, which turns later file names into relative paths.
	 */
	public static String getGPath(){

		String gPath=Environment.getDataDirectory().toString()+"/data/"+packageStr+"/setup/";

		try{
			File saveDir = new File(gPath);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			if(saveDir.exists() && saveDir.canWrite()){
				return gPath;
			}
		}catch(Exception ex){;}

		gPath=Environment.getExternalStorageDirectory().toString()+"/Crazybeetles/";

		try{
			File saveDir = new File(gPath);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			if(saveDir.exists() && saveDir.canWrite()){
				return gPath;
			}
		}catch(Exception ex){;}
		return "";
	}

	/**
	 * Reads or updates field id of the "|" separated settings file. With type 1 an existing
	 * non-empty value is returned unchanged; in every other case, including an empty field or an
	 * unreadable file, val is stored at id and returned. Example: the file "a|b|c" with id 1, val
	 * "x" and type 0 is rewritten as "a|x|c" followed by seventeen empty fields, because explode
	 * always yields 20 slots.
	 */
	public static String reWriteRecordStore(int id,String val,int type){
		String ret="";
		String arr[]=null;
		try{
			byte [] buffer;

			buffer=AGLib.readFile(new FileInputStream(AGLib.getGPath()+"crbeetles.cfg"));
			arr=AGLib.explode(new String(buffer,"UTF-8"));
			// A missing file, a null slot or an out-of-range id leaves ret empty, which the type 1
			// check treats as no value.
			ret=arr[id].trim();
		}catch(Exception ex){
		}		
		if(type==1){
			if(ret!=null && ret.length()>0)
				return ret;
		}
		try{
			String writeString="";
			// Without a readable file, a new array of id+1 empty slots is used, so id 3 writes
			// "|||" followed by val.
			if(arr==null)arr=new String [id+1];
			if(arr!=null){
				for(int i=0;i<arr.length;i++){
					String t="";
					if(arr[i]!=null){
						t=arr[i];
					}
					if(i==id){
						t=val;
					}
					if(i==0){
						writeString=t;
					}else{
						writeString+="|"+t;
					}
				}
			}
			AGLib.writeFile(AGLib.getGPath()+"crbeetles.cfg", writeString.getBytes("UTF-8"), false);
		}catch(Exception ex){;}
		return val;
	}

	
	/**
	 * Opens the store page of packageStrBuy in a new task. c may be any Context, because
	 * FLAG_ACTIVITY_NEW_TASK allows starting from outside an activity.
	 */
	public static void buy(Context c){
		Intent myIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(AGLib.uriFirst+AGLib.packageStrBuy)); 
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		c.startActivity(myIntent);
	}


}
