/*
 * Wraps the /dev/vehicle node. Whether the node exists is checked once, in the constructor. When
 * it is absent, every command is skipped and getState returns VEHICLE_STATE_NONE. Commands are
 * written as fixed text strings, and the state is read back as text and parsed as an int. Every
 * I/O error is printed and swallowed.
 */
package android.car.server.video_in.adc;

import android.car.utils.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class RkVehicle
{
private static final String TAG = "RkVehicle";
private static final String VEHICLE_PATH = "/dev/vehicle";
public static final int VEHICLE_STATE_NONE = 0;
public static final int VEHICLE_STATE_FASTBACK = 1;     //处于快速倒车状态
public static final int VEHICLE_STATE_SHOW = 2;         //没有处于快速倒车状态,输入已经显示
public static final int VEHICLE_STATE_IDLE = 3;         //没有处于快速倒车状态,输入已经隐藏

private final File mFileNode;
/**
 * Captured once in the constructor, so a node that appears later is never used by this instance.
 */
private final boolean mHasNode;

public RkVehicle()
{
    mFileNode = new File(VEHICLE_PATH);
    mHasNode = mFileNode.exists();
    Log.d(TAG, "mHasNode=" + mHasNode);
}

public int getState()
{
    int result = VEHICLE_STATE_NONE;
    if (mHasNode)
    {
        try
        {
            // Any read or parse failure leaves the result at VEHICLE_STATE_NONE; for example, text
            // with a trailing newline makes Integer.parseInt throw.
            String state = FileUtils.readTextFile(mFileNode, 0, null);
            result = Integer.parseInt(state);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    return result;
}

public void exitFastBack()
{
    if (mHasNode)
    {
        try
        {
            // Writes the fixed command string for this action; a failed write is only printed.
            FileUtils.stringToFile(mFileNode.getAbsolutePath(), "88");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

public void openVideo()
{
    if (mHasNode)
    {
        try
        {
            FileUtils.stringToFile(mFileNode.getAbsolutePath(), "open");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

public void closeVideo()
{
    if (mHasNode)
    {
        try
        {
            FileUtils.stringToFile(mFileNode.getAbsolutePath(), "close");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

public void showVideo()
{
    if (mHasNode)
    {
        try
        {
            FileUtils.stringToFile(mFileNode.getAbsolutePath(), "show");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

public void hideVideo()
{
    if (mHasNode)
    {
        try
        {
            FileUtils.stringToFile(mFileNode.getAbsolutePath(), "hide");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
}
