/*
 * Encodes images as Base64 text, URL-encodes it and posts it with type=jpg to a fixed upload
 * endpoint through Util4Http, then parses the reply as JSON. The byte-array upload returns the
 * whole reply object. The path upload first shrinks the image with readFileEncodeString and
 * returns only the reply's "url" field. saveTmp writes raw bytes to a timestamped .jpg on external
 * storage.
 */
package com.selrilio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.base64.BASE64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

public class Util4Upload {
    private static Util4Upload upload;

    /**
     * Creates one shared instance on first use.
     */
    public static Util4Upload getInstance(){
        if(upload==null){
            upload=new Util4Upload();
        }
        return upload;
    }

    public JsonObject uploadOne(byte[] arr){
        JsonObject res=null;
        try {
            System.out.println("************上传头像文件大小1："+arr.length);
            BASE64Encoder base64Encoder = new BASE64Encoder();
            // URL-encoding the Base64 text keeps its '+', '/' and '=' from being read as form
            // syntax in the body.
            String stream = URLEncoder.encode(base64Encoder.encodeBuffer(arr), "UTF-8");
            System.out.println("************上传头像文件大小2："+stream.getBytes().length);
            Util4Http http=new Util4Http();
            String ack=http.post4String("http://io.upload.example/upload", "type=jpg"+"&stream="+stream);
            // An empty or non-object reply throws here, and res stays null.
            res= new JsonParser().parse(ack).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public String uploadOne(String path){
        String url=null;
        try {
            String stream=readFileEncodeString(path);
            if(stream==null)return url;
            Util4Http http=new Util4Http();
            String ack=http.post4String("http://io.upload.example/upload", "type=jpg"+"&stream="+stream);
            JsonObject json= new JsonParser().parse(ack).getAsJsonObject();
            if(json.has("url"))url=json.get("url").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    private String readFileEncodeString(String path){
            String stream=null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            System.out.println(options.inSampleSize+" 压缩前的大小1："+new File(path).length()/1024+"\t");
            //计算缩放系数

            int baseMax=800;
            // The target width is capped at 800: a 2000-pixel width gives scaleFactor 2.5 and
            // inSampleSize 3, while 600 pixels stays at 1.
            int outMax=Math.min(options.outWidth, baseMax);
            float scaleFactor=(float)options.outWidth/outMax;
            options.inSampleSize = Math.max((int)Math.ceil(scaleFactor), 1);
            options.inJustDecodeBounds = false;

            //缩略图
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // Quality is the target width as a percentage of the decoded width, kept between 30
            // and 70, so a 600-pixel image decoded at full size gets 70.
            int quality=Math.min(outMax*100/bitmap.getWidth(), 70);
            quality=Math.max(quality, 30);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

            System.out.println((float)quality+"压缩后的大小2："+bos.size()/1024);
            bos.flush();
            bos.close();

            //文件→byte[]→base64位的字符串
            BASE64Encoder base64Encoder = new BASE64Encoder();
            stream = base64Encoder.encodeBuffer(bos.toByteArray());
            stream=URLEncoder.encode(stream, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }


    public void saveTmp(byte[] arr){
        File dir=new File(Environment.getExternalStorageDirectory(), "Summer2");
        // mkdir creates only this one directory level, and each file is named after the current
        // time in milliseconds.
        if(!dir.exists())dir.mkdir();
        String fileName=System.currentTimeMillis()+".jpg";
        File file=new File(dir, fileName);
        try (FileOutputStream fos=new FileOutputStream(file)) {
            fos.write(arr);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
