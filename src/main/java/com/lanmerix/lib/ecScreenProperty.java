/*
 * Measures the device's full screen size and its usable display size once, in the constructor,
 * choosing the Display call by the running API level. It then stores them in landscape form, so
 * width holds the first axis in landscape and the second axis in portrait. For the iPhone_4
 * emulation mode it replaces the screen size with a 3:2 size derived from the screen height and a
 * per-model scale. Afterwards the getters only return the stored values. getScreenSizeOfDevice
 * separately computes the physical diagonal in inches from the current display metrics.
 */
package com.lanmerix.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class ecScreenProperty {
    public enum DEVICE_EMULATE {iPhone_4, iPhone_5, iPhone_6, iPhone_6_Plus, Normal};

    /**
     * Used in the constructor and later by the window-size and diagonal methods, so it must stay
     * valid for their calls.
     */
    private Activity mActivity = null;


    //screen information
    private int screen_width = 0;
    /**
     * All four sizes stay 0 if the orientation is neither landscape nor portrait, because neither
     * branch then assigns them.
     */
    private int screen_height = 0;
    private int display_width = 0;
    private int display_height = 0;

    public ecScreenProperty(Activity activity, DEVICE_EMULATE emu_dev)
    {
        mActivity = activity;

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size_display = new Point();
        Point size_screen = new Point();

        // Up to API 12 both sizes come from the deprecated getWidth and getHeight. API 13 to 16
        // use getSize for both. API 17 and 18 use the real size for the screen and getSize for the
        // display, which leaves out system decorations. API 19 to 23 use the real size for both.
        // API 24 and any later level use the window metrics in multi-window mode and the real size
        // otherwise.
        switch (Build.VERSION.SDK_INT)
        {
            case Build.VERSION_CODES.BASE:
            case Build.VERSION_CODES.BASE_1_1:
            case Build.VERSION_CODES.CUPCAKE:
            case Build.VERSION_CODES.DONUT:
            case Build.VERSION_CODES.ECLAIR:
            case Build.VERSION_CODES.ECLAIR_0_1:
            case Build.VERSION_CODES.ECLAIR_MR1:
            case Build.VERSION_CODES.FROYO:
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                size_screen = getPysicalSize_from_API_1(display);
                size_display = size_screen;
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR2:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            case Build.VERSION_CODES.JELLY_BEAN:

                size_screen = getPysicalSize_from_API_13(display);
                size_display = size_screen;
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                size_screen = getPysicalSize_from_API_17(display);
                size_display = getDisplaySize_from_OS_14(display);
                break;
            case Build.VERSION_CODES.KITKAT:
            case Build.VERSION_CODES.KITKAT_WATCH:
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:
            case Build.VERSION_CODES.M:
                size_screen = getPysicalSize_from_API_17(display);
                size_display = getDisplaySize_from_OS_19(display);
                break;
            //windows_mode
            case Build.VERSION_CODES.N: //Nougat
            case Build.VERSION_CODES.N_MR1://Nougat MR1
                size_screen = getPysicalSize_from_API_17(display);
                size_display = getWindowSize_form_API_24(display);
                break;

            default:
                size_screen = getPysicalSize_from_API_17(display);
                size_display = getWindowSize_form_API_24(display);
                break;
        }

        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            System.out.println("screen orient is landscape");
            screen_width = size_screen.x;
            screen_height = size_screen.y;
            display_width = size_display.x;
            display_height = size_display.y;
        }
        else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            System.out.println("screen orient is portrait");
            screen_width = size_screen.y;
            screen_height = size_screen.x;
            display_width = size_display.y;
            display_height = size_display.x;
        }

        // Only iPhone_4 changes anything, and it changes only the screen sizes, not the display
        // sizes. For a model scaled by 1.35, the height becomes 864 and the width 1296. For an
        // unlisted model with a 1080 height, the height stays 1080 and the width becomes 1620.
        switch(emu_dev)
        {
            case iPhone_4:
            {
                float emulate_device_scale = getInsideDeviceScale();

                if (emulate_device_scale != 1.0F)
                {
                    //Known devices get a fixed height scaled from 640
                    screen_height = (int)(640 * emulate_device_scale);
                }
                //Emulated aspect ratio is width/height = 1.5
                screen_width = (int)(1.5 * screen_height);

                break;
            }
            default:break;
        }


    }

    public void GetEmulateSize()
    {
    }


    private Point getPysicalSize_from_API_1(Display display)
    {
        System.out.println("getPysicalSize_from_API_1");
        Point ret_size = new Point();
        ret_size.set(display.getWidth(), display.getHeight()); //Deprecated problem
        return ret_size;
    }

    private Point getPysicalSize_from_API_13(Display display)
    {
        System.out.println("getPysicalSize_from_API_13");
        Point ret_size = new Point();
        display.getSize(ret_size);
        return ret_size;
    }

    @TargetApi(17)
    private Point getPysicalSize_from_API_17(Display display)
    {
        System.out.println("getPysicalSize_from_API_17");
        Point ret_size = new Point();
        display.getRealSize(ret_size);
        return ret_size;
    }

    private Point getDisplaySize_from_OS_14(Display display)
    {
        System.out.println("getDisplaySize_from_OS_14");
        Point ret_size = new Point();
        display.getSize(ret_size);
        return ret_size;
    }

    @TargetApi(17)
    private Point getDisplaySize_from_OS_19(Display display)
    {
        System.out.println("getDisplaySize_from_OS_19");
        Point ret_size = new Point();
        display.getRealSize(ret_size);
        return ret_size;
    }
    @TargetApi(24)
    private Point getWindowSize_form_API_24(Display display)
    {
        System.out.println("getWindowSize_form_API_24");
        Point ret_size = new Point();
        // In multi-window mode the metrics describe the activity's window, not the whole panel, so
        // the display size shrinks to the window.
        if (mActivity.isInMultiWindowMode())
        {
            DisplayMetrics metrics = new DisplayMetrics();
            Display defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
            defaultDisplay.getMetrics(metrics);
            ret_size.set(metrics.widthPixels, metrics.heightPixels);

        }
        else
        {
            display.getRealSize(ret_size);

        }
        return ret_size;
    }

    /**
     * Returns 1.35 or 1.25 for the two listed model names and 1.0 for any other, which leaves the
     * screen height unchanged in the constructor.
     */
    protected float getInsideDeviceScale()
    {
        String model = Build.MODEL;
        float scale = 1.0F;
        System.out.println("model:" + model);
        if (model.equals("MI 3C"))
            scale =  1.35F;
        else if (model.equals("m2 note"))
            scale =  1.25F;
        return scale;
    }

    public int getDisplayHeigth()
    {return display_height;}

    public int getDisplayWidth()
    {return display_width;}

    public int getScreenHeigth()
    {return screen_height;}

    public int getScreenWidth()
    {return screen_width;}

////////////////////////////////////////////////////////////////
    public float getScreenSizeOfDevice()
    {
        final DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        final int w_pixels =  dm.widthPixels;
        System.out.println("screenPropty width:" + w_pixels);
        final int h_pixels =  dm.heightPixels;
        System.out.println("screenPropty height:" + h_pixels);
        final float w_ppi = dm.xdpi; //this is physical
        System.out.println("screenPropty w_ppi:" + w_ppi);
        final float y_ppi = dm.ydpi;
        System.out.println("screenPropty y_ppi:" + y_ppi);
        // Divides the pixels on each axis by that axis's dots per inch and takes the hypotenuse.
        // For example, 1080 and 1920 pixels at 400 dpi give 2.7 and 4.8 inches, so the diagonal is
        // about 5.51 inches.
        float screenInches = (float)Math.sqrt( Math.pow(w_pixels / w_ppi, 2) + Math.pow(h_pixels / y_ppi, 2) );

        return screenInches;
    }


}
