/*
 * Wraps an Android Context so that each overridden Context method first writes an info-level SLF4J
 * line tagged with a caller-supplied name, then passes the call with unchanged arguments to
 * ContextWrapper, which forwards it to the base context. The only state is that name, so results,
 * exceptions and side effects are the base context's own. Lines read "name: method", and some also
 * carry a permission or a file, database, directory, preference or service name. Logging comes
 * before delegation, so a line appears even when the call then throws. Objects and contexts
 * returned by the base are not wrapped, so calls made on them are not logged.
 */
package at.lanrotia.mobsig.library.util;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextParams;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context wrapper that logs every call before delegating it to the wrapped context.
 */
public class ContextWrapperLogger extends ContextWrapper {

    //
    // Attributes
    //

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextWrapperLogger.class);
    /**
     * Prefix for every log line, set once in the constructor and never reassigned. A null name is
     * accepted and appears as the text "null" in each message, because Java string concatenation
     * renders a null reference that way.
     */
    private String m_Name;

    //
    // Methods
    //

    public ContextWrapperLogger(Context base, String name) {
        // ContextWrapper keeps this base and forwards to it. Context methods that ContextWrapper
        // provides but this class does not override, such as getExternalFilesDir, also reach the
        // base, but without a log line.
        super(base);
        // Only the name is kept; no counts or call history are recorded, so the log output is the
        // only trace of activity through this wrapper.
        m_Name = name;
    }

    @Override
    public boolean bindIsolatedService(Intent intent, int flags, String instanceName, Executor executor, ServiceConnection conn) {
        // Only the method name is logged; the intent, flags, instance name and executor are not,
        // and the boolean result is returned without being recorded.
        LOGGER.info(m_Name + ": bindIsolatedService");
        return super.bindIsolatedService(intent, flags, instanceName, executor, conn);
    }

    @Override
    public boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        // Both bindService overloads write the same text, so the log cannot show which overload a
        // caller used.
        LOGGER.info(m_Name + ": bindService");
        return super.bindService(service, flags, executor, conn);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        LOGGER.info(m_Name + ": bindService");
        return super.bindService(service, conn, flags);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        // With name "app", a call with "android.permission.INTERNET" logs "app:
        // checkCallingOrSelfPermission permission=android.permission.INTERNET". The granted or
        // denied result is returned but not logged.
        LOGGER.info(m_Name + ": checkCallingOrSelfPermission permission=" + permission);
        return super.checkCallingOrSelfPermission(permission);
    }

    @Override
    public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
        // Neither the URI nor the mode flags are logged, so separate URI checks produce identical
        // lines.
        LOGGER.info(m_Name + ": checkCallingOrSelfUriPermission");
        return super.checkCallingOrSelfUriPermission(uri, modeFlags);
    }

    @Override
    public int[] checkCallingUriPermissions(List<Uri> uris, int modeFlags) {
        // The list variant logs one line per call, not one per URI, and the per-URI result array
        // is returned unchanged.
        LOGGER.info(m_Name + ": checkCallingUriPermissions");
        return super.checkCallingUriPermissions(uris, modeFlags);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        // Only the permission is logged, not pid or uid, so the same permission checked for two
        // different processes produces two identical lines.
        LOGGER.info(m_Name + ": checkPermission permission=" + permission);
        return super.checkPermission(permission, pid, uid);
    }

    @Override
    public int checkSelfPermission(String permission) {
        LOGGER.info(m_Name + ": checkSelfPermission permission=" + permission);
        return super.checkSelfPermission(permission);
    }

    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
        // This overload and the one taking read and write permissions log the same text.
        LOGGER.info(m_Name + ": checkUriPermission");
        return super.checkUriPermission(uri, pid, uid, modeFlags);
    }

    @Override
    public int[] checkUriPermissions(List<Uri> uris, int pid, int uid, int modeFlags) {
        LOGGER.info(m_Name + ": checkUriPermissions");
        return super.checkUriPermissions(uris, pid, uid, modeFlags);
    }

    @Override
    public int checkUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags) {
        LOGGER.info(m_Name + ": checkUriPermission");
        return super.checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
    }

    @Override
    public Context createContext(ContextParams contextParams) {
        // The new context comes straight from the base and is not wrapped, so calls made on it are
        // not logged. The same holds for the other create*Context methods below.
        LOGGER.info(m_Name + ": createContext");
        return super.createContext(contextParams);
    }

    @Override
    public Context createDeviceProtectedStorageContext() {
        LOGGER.info(m_Name + ": createDeviceProtectedStorageContext");
        return super.createDeviceProtectedStorageContext();
    }

    @Override
    public Context createDisplayContext(Display display) {
        LOGGER.info(m_Name + ": createDisplayContext");
        return super.createDisplayContext(display);
    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        // The line is written before delegation, so it appears even when the base throws
        // NameNotFoundException for an unknown package. The package name itself is not logged.
        LOGGER.info(m_Name + ": createPackageContext");
        return super.createPackageContext(packageName, flags);
    }

    @Override
    public Context createWindowContext(int type, Bundle options) {
        LOGGER.info(m_Name + ": createWindowContext");
        return super.createWindowContext(type, options);
    }

    @Override
    public Context createWindowContext(Display display, int type, Bundle options) {
        LOGGER.info(m_Name + ": createWindowContext");
        return super.createWindowContext(display, type, options);
    }

    @Override
    public String[] databaseList() {
        LOGGER.info(m_Name + ": databaseList");
        return super.databaseList();
    }

    @Override
    public boolean deleteDatabase(String name) {
        // The name follows a single space, with no "name=" label as in the permission checks. For
        // example, with name "app", deleting "notes.db" logs "app: deleteDatabase notes.db".
        LOGGER.info(m_Name + ": deleteDatabase " + name);
        return super.deleteDatabase(name);
    }

    @Override
    public boolean deleteFile(String name) {
        LOGGER.info(m_Name + ": deleteFile " + name);
        return super.deleteFile(name);
    }

    @Override
    public boolean deleteSharedPreferences(String name) {
        LOGGER.info(m_Name + ": deleteSharedPreferences " + name);
        return super.deleteSharedPreferences(name);
    }

    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        // Context's enforce methods return nothing and report a denial by throwing
        // SecurityException. Logging happens first, so the line records the attempt, not the
        // outcome. Unlike the check methods, the permission and message are not logged.
        LOGGER.info(m_Name + ": enforceCallingOrSelfPermission");
        super.enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public void enforceCallingOrSelfUriPermission(Uri uri, int modeFlags, String message) {
        LOGGER.info(m_Name + ": enforceCallingOrSelfUriPermission");
        super.enforceCallingOrSelfUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforceCallingPermission(String permission, String message) {
        LOGGER.info(m_Name + ": enforceCallingPermission");
        super.enforceCallingPermission(permission, message);
    }

    @Override
    public void enforceCallingUriPermission(Uri uri, int modeFlags, String message) {
        LOGGER.info(m_Name + ": enforceCallingUriPermission");
        super.enforceCallingUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforcePermission(String permission, int pid, int uid, String message) {
        // Only the method name is logged; the permission, pid, uid and message are not included.
        LOGGER.info(m_Name + ": enforcePermission");
        super.enforcePermission(permission, pid, uid, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, int pid, int uid, int modeFlags, String message) {
        LOGGER.info(m_Name + ": enforceUriPermission");
        super.enforceUriPermission(uri, pid, uid, modeFlags, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags, String message) {
        // Both enforceUriPermission overloads share this text and omit the URI.
        LOGGER.info(m_Name + ": enforceUriPermission");
        super.enforceUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags, message);
    }

    @Override
    public String[] fileList() {
        LOGGER.info(m_Name + ": fileList");
        return super.fileList();
    }

    @Override
    public Context getApplicationContext() {
        // The application context is returned as the base supplies it, not wrapped, so code that
        // switches to it stops producing log lines.
        LOGGER.info(m_Name + ": getApplicationContext");
        return super.getApplicationContext();
    }

    @Override
    public AssetManager getAssets() {
        LOGGER.info(m_Name + ": getAssets");
        return super.getAssets();
    }

    @Override
    public Context getBaseContext() {
        // The returned context is the unwrapped one given to the constructor, so calls made
        // directly on it bypass this logger.
        LOGGER.info(m_Name + ": getBaseContext");
        return super.getBaseContext();
    }

    @Override
    public File getCacheDir() {
        LOGGER.info(m_Name + ": getCacheDir");
        return super.getCacheDir();
    }

    @Override
    public ClassLoader getClassLoader() {
        LOGGER.info(m_Name + ": getClassLoader");
        return super.getClassLoader();
    }

    @Override
    public File getCodeCacheDir() {
        LOGGER.info(m_Name + ": getCodeCacheDir");
        return super.getCodeCacheDir();
    }

    @Override
    public ContentResolver getContentResolver() {
        LOGGER.info(m_Name + ": getContentResolver");
        return super.getContentResolver();
    }

    @Override
    public File getDataDir() {
        LOGGER.info(m_Name + ": getDataDir");
        return super.getDataDir();
    }

    @Override
    public File getDatabasePath(String name) {
        // The database name is logged, but the resulting File path is not.
        LOGGER.info(m_Name + ": getDatabasePath " + name);
        return super.getDatabasePath(name);
    }

    @Override
    public File getDir(String name, int mode) {
        LOGGER.info(m_Name + ": getDir " + name);
        return super.getDir(name, mode);
    }

    @Override
    public Display getDisplay() {
        LOGGER.info(m_Name + ": getDisplay");
        return super.getDisplay();
    }

    @Override
    public File getExternalCacheDir() {
        LOGGER.info(m_Name + ": getExternalCacheDir");
        return super.getExternalCacheDir();
    }

    @Override
    public File[] getExternalCacheDirs() {
        // Arrays such as this one and the OBB and media directory arrays are passed back as the
        // base returns them; none of their paths are logged.
        LOGGER.info(m_Name + ": getExternalCacheDirs");
        return super.getExternalCacheDirs();
    }

    @Override
    public File[] getExternalMediaDirs() {
        LOGGER.info(m_Name + ": getExternalMediaDirs");
        return super.getExternalMediaDirs();
    }

    @Override
    public File getFileStreamPath(String name) {
        // Unlike openFileInput and openFileOutput below, this method logs the file name it
        // resolves.
        LOGGER.info(m_Name + ": getFileStreamPath " + name);
        return super.getFileStreamPath(name);
    }

    @Override
    public File getFilesDir() {
        LOGGER.info(m_Name + ": getFilesDir");
        return super.getFilesDir();
    }

    @Override
    public Executor getMainExecutor()  {
        LOGGER.info(m_Name + ": getMainExecutor");
        return super.getMainExecutor();
    }

    @Override
    public Looper getMainLooper() {
        LOGGER.info(m_Name + ": getMainLooper");
        return super.getMainLooper();
    }

    @Override
    public File getNoBackupFilesDir() {
        LOGGER.info(m_Name + ": getNoBackupFilesDir");
        return super.getNoBackupFilesDir();
    }

    @Override
    public File getObbDir() {
        LOGGER.info(m_Name + ": getObbDir");
        return super.getObbDir();
    }

    @Override
    public File[] getObbDirs() {
        LOGGER.info(m_Name + ": getObbDirs");
        return super.getObbDirs();
    }

    @Override
    public String getPackageCodePath() {
        LOGGER.info(m_Name + ": getPackageCodePath");
        return super.getPackageCodePath();
    }

    @Override
    public String getPackageName() {
        LOGGER.info(m_Name + ": getPackageName");
        return super.getPackageName();
    }

    @Override
    public String getPackageResourcePath() {
        LOGGER.info(m_Name + ": getPackageResourcePath");
        return super.getPackageResourcePath();
    }

    @Override
    public ContextParams getParams() {
        LOGGER.info(m_Name + ": getParams");
        return super.getParams();
    }

    @Override
    public Resources getResources() {
        LOGGER.info(m_Name + ": getResources");
        return super.getResources();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // The preferences name is logged but the mode is not. The returned SharedPreferences
        // object belongs to the base, so reads and writes on it are not logged.
        LOGGER.info(m_Name + ": getSharedPreferences " + name);
        return super.getSharedPreferences(name, mode);
    }

    @Override
    public Object getSystemService(String name) {
        // The service name is appended. For example, with name "app", a lookup of "window" logs
        // "app: getSystemService window".
        LOGGER.info(m_Name + ": getSystemService " + name);
        return super.getSystemService(name);
    }

    @Override
    public String getSystemServiceName(Class<?> serviceClass) {
        // Context's final class-based getSystemService(Class) calls getSystemServiceName and then
        // getSystemService(String) when a name is found. One typed lookup therefore produces two
        // lines, this one and then "getSystemService" with the resolved name.
        LOGGER.info(m_Name + ": getSystemServiceName");
        return super.getSystemServiceName(serviceClass);
    }

    @Override
    public Resources.Theme getTheme() {
        LOGGER.info(m_Name + ": getTheme");
        return super.getTheme();
    }

    @Override
    public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
        // The target package, URI and mode flags are not logged, so separate grants cannot be told
        // apart in the output.
        LOGGER.info(m_Name + ": grantUriPermission");
        super.grantUriPermission(toPackage, uri, modeFlags);
    }

    @Override
    public boolean isDeviceProtectedStorage() {
        LOGGER.info(m_Name + ": isDeviceProtectedStorage");
        return super.isDeviceProtectedStorage();
    }

    @Override
    public boolean isRestricted() {
        LOGGER.info(m_Name + ": isRestricted");
        return super.isRestricted();
    }

    @Override
    public boolean moveDatabaseFrom(Context sourceContext, String name) {
        // The source context and database name are not logged; the boolean success result is
        // returned unchanged.
        LOGGER.info(m_Name + ": moveDatabaseFrom");
        return super.moveDatabaseFrom(sourceContext, name);
    }

    @Override
    public boolean moveSharedPreferencesFrom(Context sourceContext, String name) {
        LOGGER.info(m_Name + ": moveSharedPreferencesFrom");
        return super.moveSharedPreferencesFrom(sourceContext, name);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        // Unlike deleteFile, the file name is not logged. The line is still written when the base
        // then throws FileNotFoundException.
        LOGGER.info(m_Name + ": openFileInput");
        return super.openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        // The file name and mode are not logged; a FileNotFoundException from the base still
        // follows the log line.
        LOGGER.info(m_Name + ": openFileOutput");
        return super.openFileOutput(name, mode);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Both openOrCreateDatabase overloads log identical text without the database name, and
        // the returned SQLiteDatabase is the base's, so queries on it are not logged.
        LOGGER.info(m_Name + ": openOrCreateDatabase");
        return super.openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        LOGGER.info(m_Name + ": openOrCreateDatabase");
        return super.openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        LOGGER.info(m_Name + ": registerComponentCallbacks");
        super.registerComponentCallbacks(callback);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // All four registerReceiver overloads log the same text. The Intent that the base returns,
        // or null, is passed back unchanged.
        LOGGER.info(m_Name + ": registerReceiver");
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        LOGGER.info(m_Name + ": registerReceiver");
        return super.registerReceiver(receiver, filter, flags);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        LOGGER.info(m_Name + ": registerReceiver");
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        LOGGER.info(m_Name + ": registerReceiver");
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    @Override
    public void revokeSelfPermissionsOnKill(Collection<String> permissions) {
        LOGGER.info(m_Name + ": revokeSelfPermissionsOnKill");
        // The permission collection is forwarded as given and its contents are not logged.
        super.revokeSelfPermissionsOnKill(permissions);
    }

    @Override
    public void revokeUriPermission(Uri uri, int modeFlags) {
        LOGGER.info(m_Name + ": revokeUriPermission");
        super.revokeUriPermission(uri, modeFlags);
    }

    @Override
    public void revokeUriPermission(String toPackage, Uri uri, int modeFlags) {
        LOGGER.info(m_Name + ": revokeUriPermission");
        super.revokeUriPermission(toPackage, uri, modeFlags);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Both sendBroadcast overloads share this text, and neither the intent's action nor the
        // receiver permission is logged.
        LOGGER.info(m_Name + ": sendBroadcast");
        super.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        LOGGER.info(m_Name + ": sendBroadcast");
        super.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        LOGGER.info(m_Name + ": sendOrderedBroadcast");
        super.sendOrderedBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        // All sendOrderedBroadcast overloads log the same text. The initial code, data and extras
        // go to the base unchanged.
        LOGGER.info(m_Name + ": sendOrderedBroadcast");
        super.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, String receiverAppOp, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        LOGGER.info(m_Name + ": sendOrderedBroadcast");
        super.sendOrderedBroadcast(intent, receiverPermission, receiverAppOp, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, int user, String receiverPermission, String receiverAppOp, BroadcastReceiver resultReceiver, Handler scheduler, String initialData, Bundle initialExtras, Bundle options) {
        LOGGER.info(m_Name + ": sendOrderedBroadcast");
        super.sendOrderedBroadcast(intent, user, receiverPermission, receiverAppOp, resultReceiver, scheduler, initialData, initialExtras, options);
    }

    @Override
    public void setTheme(int resid) {
        // The theme resource id is not logged.
        LOGGER.info(m_Name + ": setTheme");
        super.setTheme(resid);
    }

    @Override
    public void startActivity(Intent intent) {
        // The startActivity and startActivities overloads log only the method name, without the
        // intent contents or options.
        LOGGER.info(m_Name + ": startActivity");
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        LOGGER.info(m_Name + ": startActivity");
        super.startActivity(intent, bundle);
    }

    @Override
    public void startActivities(Intent[] intents) {
        LOGGER.info(m_Name + ": startActivities");
        super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        LOGGER.info(m_Name + ": startActivities");
        super.startActivities(intents, options);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        // The ComponentName returned by the base is passed back without being logged.
        LOGGER.info(m_Name + ": startForegroundService");
        return super.startForegroundService(service);
    }

    @Override
    public boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
        LOGGER.info(m_Name + ": startInstrumentation");
        return super.startInstrumentation(className, profileFile, arguments);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        // Both startIntentSender overloads log before delegating, so the line appears even if the
        // base throws SendIntentException.
        LOGGER.info(m_Name + ": startIntentSender");
        super.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        LOGGER.info(m_Name + ": startIntentSender");
        super.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public ComponentName startService(Intent service) {
        LOGGER.info(m_Name + ": startService");
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        // The service intent is not logged; the boolean result is returned unchanged.
        LOGGER.info(m_Name + ": stopService");
        return super.stopService(name);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // The ServiceConnection is forwarded unchanged. The log does not link this unbind to an
        // earlier bindService line.
        LOGGER.info(m_Name + ": unbindService");
        super.unbindService(conn);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        LOGGER.info(m_Name + ": unregisterComponentCallbacks");
        super.unregisterComponentCallbacks(callback);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Only the method name is logged, so the log does not show which of several registered
        // receivers was removed.
        LOGGER.info(m_Name + ": unregisterReceiver");
        super.unregisterReceiver(receiver);
    }

    @Override
    public void updateServiceGroup(ServiceConnection conn, int group, int importance) {
        // The group and importance values are forwarded to the base without being logged.
        LOGGER.info(m_Name + ": updateServiceGroup");
        super.updateServiceGroup(conn, group, importance);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The line is written before ContextWrapper checks its base. Because the constructor
        // already supplied a base, ContextWrapper rejects a second one with an
        // IllegalStateException unless the constructor was given null.
        LOGGER.info(m_Name + ": attachBaseContext");
        super.attachBaseContext(base);
    }
}
