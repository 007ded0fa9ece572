/*
 * Enforces an optional rule that at most one navigation or video app from two fixed package lists
 * runs at a time. Callers ask checkCanStart before a launch, and doCheck reads a system property,
 * consults a temporary whitelist and scans running tasks for other members of either list. If
 * another navigation app is running, it posts the target to the UI handler, which shows a yes/no
 * dialog, and returns a failure code. If only a video app is running, the video apps are
 * force-stopped and the launch is allowed. The dialog buttons reach this object again through
 * CarServiceMain.getAppManagerPatch() to stop apps, launch the target and edit the whitelist.
 */
package android.car.server.app.patch;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.car.server.CarServiceMain;
import android.car.server.R;
import android.car.server.main.Global;
import android.car.system_patch.IActivityManagerWrapper;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppManagerPatch {
    static final String TAG = "AppManagerPatch";

    private static final int MSG_NOTICE = 0;

    /**
     * Navigation package names filled by the constructor; membership and running checks compare
     * against them as exact strings.
     */
    private List<String> mNaviList = new ArrayList<>();

    private List<String> mVideoList = new ArrayList<>();

    /**
     * Packages that skip the check entirely; the "No" dialog button adds a package here only for
     * the length of one launch.
     */
    private List<String> mWhiteList = new ArrayList<>();

    private Context mContext = Global.getContext();
    /**
     * Fields initialize in declaration order, so mContext is already set here; the no-argument
     * Handler constructor binds to the calling thread's Looper, so this object must be built on a
     * thread that has one.
     */
    private UIHandler mUIHandler = new UIHandler(mContext);

    public AppManagerPatch() {
        mNaviList.add("com.autonavi.amapauto");
        mNaviList.add("cld.navi.C2627.mainframe");

        mVideoList.add("com.mxtech.videoplayer.ad");
        mVideoList.add("android.car.app.mp4");

        // Runs once per instance, after both lists are filled.
        auxiliaryStartupIfNeed();
    }

    /**
     * RESULT_FAIL_NAVI_BACKGROUND means a dialog has been queued and the launch decision is left
     * to the user's answer.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL_NAVI_BACKGROUND = 1;

    public int checkCanStart(String targetPackage) {
        return doCheck(targetPackage);
    }

    private int doCheck(String targetPackage){

        // The rule is off unless persist.car.one_run_navi_video is true; with the property unset
        // every package gets RESULT_OK.
        if(!SystemProperties.getBoolean("persist.car.one_run_navi_video",false)){
            return RESULT_OK;
        }

        if (mWhiteList.contains(targetPackage)) {
            Log.d(TAG, "doCheck: return ok because mWhiteList include "+targetPackage);
            return RESULT_OK;
        }

        // Packages in neither list are never restricted.
        boolean isTargetNavi = isNavi(targetPackage);
        boolean isTargetVideo = isVideo(targetPackage);
        if (!isTargetNavi && !isTargetVideo) {
            return RESULT_OK;
        }

        // Both scans skip the target itself, so relaunching an app that is already running passes.
        // Example: the target is a video app, a different video app has a task and no navigation
        // app does; isOtherNaviRunning is false and isOtherVideoRunning is true, so killVideo runs
        // and RESULT_OK is returned.
        boolean isOtherNaviRunning = isOtherNaviRunning(targetPackage);
        boolean isOtherVideoRunning = isOtherVideoRunning(targetPackage);
        if(!isOtherNaviRunning && !isOtherVideoRunning){
            return AppManagerPatch.RESULT_OK;
        }

        // A running navigation app takes priority over a running video app: the dialog is queued
        // and the launch refused for now, whichever list the target is in.
        if(isOtherNaviRunning){
            //弹窗确认，是否杀后台，启动当前
            notice(targetPackage);
            return RESULT_FAIL_NAVI_BACKGROUND;
        }else{

            if(isOtherVideoRunning){
                // killVideo force-stops every package in the video list, not only the one found
                // running.
                killVideo();
            }
            return RESULT_OK;
        }

    }


    private boolean isAppRunning(String packageName){

        // A package counts as running only when it owns the base activity of one of at most 100
        // listed tasks, so an app with only a service or a non-root activity is not seen.
        ActivityManager mam = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskList = mam.getRunningTasks(100);

        if(taskList.size()>0) {

            //遍历所有Task，只要有一个Task的栈中，底部Activity的包名是传入的参数，就说明运行了这个应用
            for (ActivityManager.RunningTaskInfo task : taskList) {
                ComponentName componentName = task.baseActivity;
                if (componentName.getPackageName().equals(packageName))
                    return true;
            }
        }
        return false;
    }


    /***********************判断单个应用是否在后台*****************************/

    private boolean isNaviRunning(){
        // True as soon as any navigation package has a task; unlike isOtherNaviRunning, the target
        // is not excluded here.
        for(String item : mNaviList){
            if(isAppRunning(item)){
                return true;
            }
        }
        return false;
    }

    private boolean isVideoRunning(){
        for(String item : mVideoList){
            if(isAppRunning(item)){
                return true;
            }
        }
        return false;
    }

    private boolean isOtherNaviRunning(String targetPackage){
        for(String item : mNaviList){
            if(TextUtils.equals(item,targetPackage)){
                continue;
            }

            if(isAppRunning(item)){
                return true;
            }
        }
        return false;
    }

    private boolean isOtherVideoRunning(String targetPackage){
        for(String item : mVideoList){
            if(TextUtils.equals(item,targetPackage)){
                continue;
            }

            if(isAppRunning(item)){
                return true;
            }
        }
        return false;
    }

    /*************************kill单个应用*****************************/

    public void killAppByPackage(String targetPackage){
        Log.e(TAG, "require close " + targetPackage);
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Errors from the force-stop call are logged and swallowed, so callers cannot tell whether
        // the package actually stopped.
        try {
            IActivityManagerWrapper.invokeForceStopPackage(am, targetPackage);
        } catch (Exception e) {
            Log.e(TAG, "close " + targetPackage + " error");
            e.printStackTrace();
        }
    }

    private void killNavi(){
        for(String item : mNaviList){
            Log.e(TAG, "killNavi: "+item );
            // Stops every navigation package, whether or not it is running.
            killAppByPackage(item);
        }
    }

    private void killVideo(){
        for(String item : mVideoList){
            Log.e(TAG, "killVideo: "+item );
            killAppByPackage(item);
        }
    }

    private boolean isNavi(String packageName){
        for(String item : mNaviList){
            if(TextUtils.equals(packageName,item)){
                return true;
            }
        }
        return false;
    }

    private boolean isVideo(String packageName){
        for(String item : mVideoList){
            if(TextUtils.equals(packageName,item)){
                return true;
            }
        }
        return false;
    }

    private void startApp(String targetPackage){
        // Launches the package's launcher entry; called only from the dialog buttons after the
        // user answers.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(targetPackage);
        mContext.startActivity(intent);
    }

    private void startService(ComponentName component){

        if(component == null){
            return;
        }

        Log.e(TAG, "startService: "+component.getClassName() );

        Intent intent = new Intent();
        intent.setComponent(component);
        mContext.startService(intent);
    }

    private void notice(String targetPackage){

        Log.e(TAG, "notice: " + "check has navi app running in background,show ask dialog");

        // The dialog is shown on the UI handler's thread; doCheck returns
        // RESULT_FAIL_NAVI_BACKGROUND without waiting for the answer.
        Message msg = mUIHandler.obtainMessage(MSG_NOTICE);
        msg.obj = targetPackage;
        mUIHandler.sendMessage(msg);
    }

    /**
     * Static, with a weak reference, so a queued message does not keep the context alive; messages
     * are dropped once the context has been collected.
     */
    private static class UIHandler extends Handler {
        private final WeakReference<Context> mContext;
        public UIHandler(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (null == context) return;

            switch (msg.what) {
                case MSG_NOTICE:
                    showAskDialog((String)msg.obj);
                    break;
                default:
                    break;
            }
        }

        private void showAskDialog(final String targetPackage){

            AlertDialog dialog = new AlertDialog.Builder(mContext.get())
                    .setTitle(R.string.is_close_navi_titlle)
                    .setMessage(R.string.is_close_navi_content)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes: stops all navigation and video packages first, then launches
                            // the target.
                            AppManagerPatch patch = CarServiceMain.getAppManagerPatch();
                            //点击是的时候，杀死所有导航和视频应用
                            patch.killNavi();
                            patch.killVideo();

                            //启动app
                            patch.startApp(targetPackage);

                            Log.d(TAG, "showAskDialog click yes,start app: "+targetPackage);

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The whitelist entry exists only while startApp runs, so only a check
                            // made inside that call sees it; afterwards the normal rule applies
                            // again.
                            AppManagerPatch patch = CarServiceMain.getAppManagerPatch();
                            //添加进白名单，这样跳回来时候不会再提示了
                            patch.addInWhiteList(targetPackage);
                            //启动app
                            patch.startApp(targetPackage);
                            //然后移除
                            patch.removeInWhiteList(targetPackage);

                            Log.d(TAG, "showAskDialog click no,start app one time");
                            dialog.dismiss();
                        }
                    })
                    .create();

            // The window type is set before show() so the dialog is added as a system window,
            // which lets it appear from a context with no activity.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            dialog.show();

        }
    }


    private void addInWhiteList(String packageName){
        // The contains check keeps duplicates out, so a single remove clears the entry.
        if(!mWhiteList.contains(packageName)){
            mWhiteList.add(packageName);
        }
    }

    private void removeInWhiteList(String packageName){
        if(mWhiteList.contains(packageName)){
            mWhiteList.remove(packageName);
        }
    }

    /**
     * When persist.car.fast_start_date_widget is true, starts the date widget's update service
     * during construction; any exception is printed and ignored, so construction still completes.
     */
    private void auxiliaryStartupIfNeed(){
        try {
            //如果需要快速打开日期widget服务
            if(SystemProperties.getBoolean("persist.car.fast_start_date_widget",false)){

                ComponentName component = new ComponentName("android.car.app.widget.time","android.car.app.widget.time.UpdateService");

                startService(component);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


}
