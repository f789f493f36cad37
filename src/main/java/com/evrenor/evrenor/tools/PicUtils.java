/*
 * Static image helpers for Android that read an image file into a Base64 data URI, shrink a file
 * in place below a size in KB, scale and rotate bitmaps, and save bitmaps as JPEG. They also
 * capture views, convert between Bitmap, Image, bytes and streams, and start image downloads
 * through OkHttpUtils. recoveryBitmapRotate chains getExifOrientation, rotatePicture and
 * saveBmpToPath and overwrites the original file. The helpers keep no shared state. The ones that
 * catch I/O errors print the stack trace and return an empty string, false or 0 instead of
 * throwing.
 */
package com.evrenor.evrenor.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.Image;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.luck.picture.lib.entity.LocalMedia;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * @ClassName PicUtils
 * @Description: 图片工具
 */
public class PicUtils
{

    /**
     * 将本地图片文件转换成Base64字符串
     * @param fileName 本地图片的路径名
     * @return
     */
    public static String imageToBase64(String fileName)
    {
        // A null or empty path returns null, but a failed read further down returns the empty
        // string, so callers must handle both.
        if(TextUtils.isEmpty(fileName))
        {
            return null;
        }
        // The text after the last dot becomes the MIME subtype: "/sdcard/a.photo.png" gives "png".
        // A name with no dot yields the whole path as the only element.
        String type=fileName.split("\\.")[fileName.split("\\.").length-1];
        InputStream is = null;
        byte[] data = null;
        // Stays empty if opening or reading throws, and that empty string is then returned.
        String result = "";
        try
        {
            is = new FileInputStream(fileName);
            //创建一个字符流大小的数组。
            data = new byte[is.available()];
            //写入数组
            is.read(data);
            //不换行编码
            result = Base64.encodeToString(data, Base64.NO_WRAP);
            // Produces "data:image/png;base64," followed by the encoded bytes, using the extension
            // taken above.
            result="data:image/" +type+";base64,"+result;
            System.out.println("获得的Base64："+result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // is stays null when the FileInputStream constructor threw, so close is attempted only
            // on a stream that was opened.
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * 压缩图片（采样压缩）
     * @param file
     * @param sizemax 最大大小（KB）
     */
    public static void compressImageFile(File file, long sizemax)
    {
        //当前图片文件大小大于规定大小时，进行压缩
        if (file.length() / 1024 > sizemax)
        {
            // The first decode has inJustDecodeBounds set, so it only fills opts with the image
            // size and returns no bitmap. The real decode follows.
            BitmapFactory.Options opts=new BitmapFactory.Options();
            opts.inJustDecodeBounds=true;

            Bitmap bitmap=BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            opts.inJustDecodeBounds=false;
            // inSampleSize 2 halves width and height, so a 4000x3000 photo is first decoded as
            // 2000x1500, a quarter of the pixels.
            int times=2;//压缩比例
            opts.inSampleSize=times;//设置缩放比例
            bitmap=BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // Quality stays at 100 throughout, so the output shrinks only through repeated halving
            // of the pixel dimensions.
            int quality=100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);//把压缩后的数据存放到baos
            // KB are counted by integer division. With sizemax 200, an output of 205,000 bytes
            // (200 KB) ends the loop, while 205,824 bytes (201 KB) does not.
            while(baos.toByteArray().length / 1024>sizemax) {	//循环判断压缩后图片是否大于sizemax，大于则继续按采样比例缩小
                // Each pass decodes the previous JPEG bytes with the same opts and halves them
                // again: 2000x1500, then 1000x750, and so on until the output fits.
                Bitmap bm = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, opts);
                // baos must be cleared before recompressing, or the new JPEG would be appended to
                // the old bytes and the size could only grow.
                baos.reset();
                bm.compress(Bitmap.CompressFormat.JPEG,quality,baos);//把压缩后的数据存放到baos中
            }
            // Opening the stream truncates the original file, which is then overwritten with JPEG
            // data whatever its earlier format.
            try (FileOutputStream out = new FileOutputStream(file))
            {
                out.write(baos.toByteArray());
                out.flush();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据自定义长宽对图片进行缩放
     * @param alter  原图
     * @param iswidth   true表示index为宽度，false表示index为高度
     * @param index
     * @return
     */
    public static Bitmap scaleBit(Bitmap alter, boolean iswidth , float index){
        float scale = ((float)(alter.getWidth()))/((float)alter.getHeight());
        float sW, sH;
        if(iswidth){
            sW = index; sH = index / scale;
        }
        else{
            // With iswidth false, index is the target height: a 400x200 image with index 50 gets
            // sW 100, so the aspect ratio is kept.
            sW = index * scale; sH = index;
        }
        Matrix matrix = new Matrix();
        // Example: for a 400x200 image with iswidth true and index 100, scale is 2, sW is 100 and
        // sH is 50. Both factors are 0.25.
        matrix.postScale(sW / alter.getWidth(), sH / alter.getHeight()); //长和宽放大缩小的比例
        return Bitmap.createBitmap(alter, 0, 0, alter.getWidth(), alter.getHeight(), matrix, true);
    }

    /**
     * 更行图片文件的方向
     * @param startPath :图片原始文件路径，修改后覆盖保存
     * @return
     */
    public static boolean recoveryBitmapRotate(String startPath)
    {
        // getExifOrientation returns only 0, 90, 180 or 270. A 0 covers normal, mirrored, missing
        // tags and unreadable files, and leaves the file untouched.
        int degree = getExifOrientation(startPath);
        if(degree == 0)
            return true;
        Bitmap bm = BitmapFactory.decodeFile(startPath);
        bm = rotatePicture(bm, degree);
        // The result reports whether the rotated JPEG was written over startPath.
        return saveBmpToPath(bm, startPath);
    }

    /**
     * 获取图片的旋转角度
     * @param path
     * @return
     */
    public static int getExifOrientation(String path)
    {
        int degree = 0;
        ExifInterface exif = null;
        try
        {
            // An unreadable file throws here, so exif stays null and the method returns 0.
            exif = new ExifInterface(path);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        if (exif != null)
        {
            // 读取图片中相机方向信息
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            // A missing tag reads as -1 and, like the flip orientations, matches no case, so
            // degree stays 0.
            switch (ori)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }
        return degree;
    }

    /**
     * 对图片方向进行旋转
     * @param bm :需要旋转的图片
     * @param degree :旋转的角度
     * @return
     */
    public static Bitmap rotatePicture(Bitmap bm,int degree)
    {
        // createBitmap shifts the rotated result back into view, so turning a 400x200 bitmap by 90
        // degrees gives a 200x400 bitmap.
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                bm.getHeight(), matrix, true);
    }

    /**
     * 保存图片至指定路径
     * @param bm
     * @param outPutPath 输出路径包含文件名字
     * @return
     */
    public static boolean saveBmpToPath(Bitmap bm, String outPutPath)
    {
        // Null input returns false before any file is created or truncated.
        if(bm == null || outPutPath == null)
            return false;
        OutputStream os = null;
        File file = new File(outPutPath);
        boolean result = false;
        try
        {
            os = new FileOutputStream(file);
            // result is compress's own success flag. An exception while opening the file leaves it
            // false.
            result = bm.compress(
                    Bitmap.CompressFormat.JPEG, 100, os);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 系统图库进行文件刷新
     * @param context
     * @param filePath 要刷新的文件路径
     */
    public static void systemFileScan(Context context, String filePath)
    {
        Intent intent = new  Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        System.out.println("uri 地址：" + uri);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * <p>屏幕截图</p>
     * @param activity
     */
    public static Bitmap getScreenPic(Activity activity) {
        //获取activity的截图
        return getScreenPic(activity.getWindow().getDecorView());
    }

    /**
     * 获取指定控件的截图
     * @param v
     * @return
     */
    public static Bitmap getScreenPic(View v)
    {
        // The bitmap takes the view's current laid-out size, so the view must already be laid out:
        // a size of 0 is rejected by createBitmap. RGB_565 keeps no alpha.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(),v.getHeight(),Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Applies the same scroll offset a parent would apply, so the currently visible part of a
        // scrolled view is captured.
        canvas.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(canvas);// 将 view 画到画布上
        return bitmap;
    }

    /**
     * Encodes as JPEG at quality 100, which drops transparency, unlike the PNG used by
     * bitmapToInputStream.
     */
    public static byte[] bitmapToBytes(final Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray() ;
    }

    /**
     * This decodes only when plane 0 holds a whole encoded image, as JPEG-format Images do. For
     * raw pixel planes decodeByteArray returns null.
     */
    public static Bitmap imageToBitmap(Image image)
    {
        byte[] data = imageToBytes(image);
        return BitmapFactory.decodeByteArray(data, 0, data.length, null);
    }

    public static byte[] imageToBytes(Image image)
    {
        // The array is sized by capacity and get reads from the current position, so the buffer
        // must be at position 0 and full, or get throws.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        return bytes;
    }

    public static InputStream bitmapToInputStream(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless and keeps alpha, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }


    public static String getLocalMediaPath(LocalMedia localMedia)
    {
        // 优先使用AndroidQ路径，没有时使用原路径
        String url = localMedia.getAndroidQToPath();
        // Only null falls back to getPath; an empty AndroidQ path is returned as it is.
        if (url == null) {
            url = localMedia.getPath();
        }
        return url;
    }

    /**
     * 下载图片
     * @param pic
     * @param bitmapCallback
     */
    public static void downloadPic(String pic, BitmapCallback bitmapCallback)
    {
        // The request is handed to OkHttpUtils, and the result arrives through bitmapCallback
        // rather than as a return value.
        OkHttpUtils.get().url(pic).build().execute(bitmapCallback);
    }

    /**
     * 简单处理倍数关系
     * @param num
     * @param beishu  放大的倍数，即总尺寸
     * @param dean    小尺寸时放大系数
     * @return
     */
    public static float scaleOperation(float num, float beishu, float dean)
    {
        // Equals beishu / (num * dean). For example, num 2, beishu 4 and dean 1 give 1 / 0.5 = 2.
        // A num or dean of 0 gives float Infinity, not an exception.
        return 1f / (num / beishu * dean);
    }

}
