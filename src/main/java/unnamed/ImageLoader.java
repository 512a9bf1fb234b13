/*
 * Loads image resources, restoring their byte order by swapping bytes from the start and end of
 * the file before decoding, and can resize a loaded image relative to a 176 by 220 reference
 * screen. loadImage and loadScaledImage are the entry points, and scaleImage and resampleNearest
 * do the nearest-neighbour resizing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    /**
     * Class whose getResourceAsStream opens the files; it is resolved once from java.lang.Class
     * and then cached.
     */
    public static Class loaderClass;
    
    /**
     * The scale factors are the target size divided by 176 and by 220, so a 352 by 440 target
     * turns a 30 by 20 image into 60 by 40. On any exception, including a null image, the input is
     * returned unscaled.
     */
    private static Image scaleImage(Image image, final int n, final int n2) {
        try {
            final float n3 = n / 176.0f;
            final float n4 = n2 / 220.0f;
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int[] array = new int[width * height];
            final int[] array2 = new int[(int)(width * n3) * (int)(height * n4)];
            image.getRGB(array, 0, width, 0, 0, width, height);
            final int[] resampleNearest = resampleNearest(array, array2, width, (int)(width * n3));
            image = Image.createRGBImage(resampleNearest, (int)(width * n3), (int)(height * n4), true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    /**
     * A missing or unreadable resource yields null, because loadImage returns null and scaleImage
     * returns its input when it fails.
     */
    public static Image loadScaledImage(final String s, final int n, final int n2) {
        Image image = null;
        try {
            image = loadImage(s);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return scaleImage(image, n, n2);
    }
    
    /**
     * The source and target heights are the array lengths divided by their widths. Each target
     * index is scaled so that the first and last pixels line up, then rounded, with exactly .5
     * rounding down. Going from width 10 to width 20 maps column 1 to 9/19 ≈ 0.47, giving column
     * 0, and column 19 to column 9.
     */
    private static int[] resampleNearest(final int[] array, final int[] array2, final int n, final int n2) {
        final int n3 = array.length / n;
        final int n4 = array2.length / n2;
        for (int i = 0; i < n2; ++i) {
            for (int j = 0; j < n4; ++j) {
                final float n5 = i * (n - 1) / (float)(n2 - 1);
                final float n6 = j * (n3 - 1) / (float)(n4 - 1);
                final int n7 = (n5 - Math.floor(n5) > 0.5) ? ((int)Math.ceil(n5)) : ((int)Math.floor(n5));
                final int n8 = (n6 - Math.floor(n6) > 0.5) ? ((int)Math.ceil(n6)) : ((int)Math.floor(n6));
                array2[i + j * n2] = array[n7 + n8 * n];
            }
        }
        return array2;
    }
    
    public static Image loadImage(final String s) {
        Image createImage = null;
        try {
            final InputStream resourceAsStream = ((ImageLoader.loaderClass != null) ? ImageLoader.loaderClass : (ImageLoader.loaderClass = loadClass("java.lang.Class"))).getResourceAsStream(s);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte[] array = new byte[dataInputStream.available()];
            final int length = array.length;
            dataInputStream.read(array, 0, length);
            dataInputStream.close();
            // the first bytes are swapped with the last ones; the count depends on the file size
            int n;
            // The swap count grows with file size. A 150-byte file gives 50 + 150 % 20 = 60, so
            // bytes 0 to 59 trade places with bytes 149 down to 90.
            if (array.length < 100) {
                n = 10 + array.length % 10;
            }
            else if (array.length < 200) {
                n = 50 + array.length % 20;
            }
            else if (array.length < 300) {
                n = 80 + array.length % 20;
            }
            else {
                n = 100 + array.length % 50;
            }
            for (int i = 0; i < n; ++i) {
                final byte b = array[i];
                array[i] = array[array.length - i - 1];
                array[array.length - i - 1] = b;
            }
            createImage = Image.createImage(array, 0, length);
        }
        catch (Exception ex) {
            // Any failure, including a missing resource, is only logged and leaves the result
            // null.
            System.out.println(new StringBuffer().append("Image ").append(s).append(" ist nicht verschlüsselt!").toString());
        }
        return createImage;
    }
    
    private static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    
}
