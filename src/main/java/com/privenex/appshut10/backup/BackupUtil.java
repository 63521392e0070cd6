/*
 * Backs up and restores the app's "appshut" database and its settings preferences in a "backup"
 * folder, running each job in the background on a WorkerFragment with progress UI. backup and
 * restore each build a fragment and give it a Task that closes the database, calls BackupHelper
 * and returns a Bundle holding a success flag under KEY_RET. The fragment's Callback then reads
 * that flag and shows a success or failure toast. checkBackupAvailable reports whether both backup
 * files exist, and getBackupPath gives the folder path used in the backup success message.
 */
package com.privenex.appshut10.backup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.privenex.appshut10.App;
import com.privenex.appshut10.R;
import com.privenex.appshut10.db.DbHelper;
import com.privenex.appshut10.db.ExceptionAppDB;
import com.privenex.appshut10.prefs.SettingsHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BackupHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.StorageHelper;
import com.privenex.taflib.utils.WorkerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupUtil {

    /**
     * Tags passed to WorkerFragment.start, one for each operation.
     */
    private static String TAG_BACKUP = "tagBackup";
    private static String TAG_RESTORE = "tagRestore";

    private static String BACKUP_FOLDER = "backup";
    /**
     * Key under which the Task's result Bundle carries the success flag to onTaskFinished.
     */
    private static String KEY_RET = "keyRet";


    /**
     * Generates a Backup of the database and shared prefs file
     */
    public static WorkerFragment backup(final Context ctx, FragmentManager fm){
        WorkerFragment contentFragment = new WorkerFragment();
        contentFragment.enableProgressUi(true);
        contentFragment.setTask(new WorkerFragment.Task(){
            @Override
            public Bundle run(WorkerFragment.Worker helper, Bundle args){
                LogHelper.log("AsyncTaskFragment : run ");

                boolean ret = false;
                try{
                    // The database helper is closed before export and is not reopened in this
                    // method, unlike in restore.
                    App.getDbHelper().close();
                    // Because of the short-circuit, preferences are exported only if the database
                    // export succeeds; if either step fails, ret stays false.
                    if(BackupHelper.exportDatabase(ctx, BACKUP_FOLDER, "appshut")
                        && BackupHelper.exportSharedPreferences(ctx, BACKUP_FOLDER, SettingsHelper.i())){
                        ret = true;
                    }

                } catch (Exception e){
                    LogHelper.logx(e);
                }

                Bundle result = new Bundle();
                result.putBoolean(KEY_RET, ret);

                return result;
            }
        });

        contentFragment.setCallback(new WorkerFragment.Callback(){
            @Override
            public void onProgress(int progress){
                // Progress from the background task
            }

            @Override
            public void onTaskFinished(Bundle result)
            {

                boolean ret = result.getBoolean(KEY_RET);
                Resources res = ctx.getResources();
                // The message is built even on failure; getBackupPath returns an empty string if
                // the path cannot be resolved.
                String msg = res.getString(R.string.msg_success_backupCompleted, getBackupPath(ctx));
                if(ret)MsgHelper.toastSlow(ctx, msg);
                else MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
            }
        });


        // If start throws, the fragment is stopped and a failure toast is shown, but the same
        // fragment is still returned to the caller.
        try{
            contentFragment.start(fm, TAG_BACKUP, null);
        } catch(Exception e){
            contentFragment.stop();
            LogHelper.logx(e);
            MsgHelper.toastSlow(ctx, R.string.msg_error_backupFailed);
        }

        return contentFragment;
    }


    /**
     * Restores the database and shared prefs from the backup folder
     */

    public static WorkerFragment restore(final Context ctx, FragmentManager fm, final Runnable onSuccess){
        WorkerFragment contentFragment = new WorkerFragment();
        contentFragment.enableProgressUi(true);
        contentFragment.setTask(new WorkerFragment.Task(){
            @Override
            public Bundle run(WorkerFragment.Worker helper, Bundle args){
                LogHelper.log("AsyncTaskFragment : run ");

                boolean ret = false;
                try{
                    // Describes the ExceptionApp table by its columns from ExceptionAppDB, and is
                    // passed to importDatabase.
                    BackupHelper.TableSchema[] schemas = {
                            new BackupHelper.TableSchema("ExceptionApp", ExceptionAppDB.getColumns())
                    };

                    App.getDbHelper().close();
                    boolean dbImportRet = BackupHelper.importDatabase(ctx, BACKUP_FOLDER, "appshut", schemas);
                    // Runs after the import whatever its result, so the helper is recreated and
                    // reloaded even when the import failed.
                    App.getDbHelper(); // Recreate the instance
                    DbHelper.reloadInstance();


                    // These preference keys are left out of the import, so values for upgrade,
                    // database-initialized, version-code and first-run state are not taken from
                    // the backup.
                    List<String> excludeList = new ArrayList<String>();
                    excludeList.add(SettingsHelper.KEY_PREF_APP_UPGRADED);
                    excludeList.add(SettingsHelper.KEY_PREF_DB_INITIALIZED);
                    excludeList.add(SettingsHelper.KEY_PREF_VERSION_CODE);
                    excludeList.add(SettingsHelper.KEY_PREF_FIRST_TIME);
                    excludeList.add(SettingsHelper.KEY_PREF_UI_FIRST_TIME);
                    // Preferences are imported only after a successful database import; the
                    // overall result needs both steps.
                    if(dbImportRet &&
                            BackupHelper.importSharedPreferences(ctx, BACKUP_FOLDER, SettingsHelper.i(), excludeList))ret = true;
                } catch (Exception e){
                    LogHelper.logx(e);
                }

                Bundle result = new Bundle();
                result.putBoolean(KEY_RET, ret);
                return result;
            }
        });

        contentFragment.setCallback(new WorkerFragment.Callback(){
            @Override
            public void onProgress(int progress){
                // Progress from the background task
            }

            @Override
            public void onTaskFinished(Bundle result)
            {
                boolean ret = result.getBoolean(KEY_RET);
                if(ret) {
                    MsgHelper.toastSlow(ctx, R.string.msg_success_restoreCompleted);

                    // onSuccess is optional and is posted to the UI thread only after a successful
                    // restore and its toast.
                    if(onSuccess != null)AppHelper.postOnUi(ctx, onSuccess);

                } else
                    MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);
            }
        });

        try{
            contentFragment.start(fm, TAG_RESTORE, null);
        } catch(Exception e){
            contentFragment.stop();
            LogHelper.logx(e);
            MsgHelper.toastSlow(ctx, R.string.msg_error_restoreFailed);
        }

        return contentFragment;
    }



    /**
     * Returns true only when both the database file and the preferences file named by
     * SettingsHelper exist; any exception gives false.
     */
    public static boolean checkBackupAvailable(Context ctx){
       boolean ret = false;
       try{
           boolean dbRet = BackupHelper.checkImportDbExists(ctx, BACKUP_FOLDER, "appshut");
           boolean prRet = BackupHelper.checkImportPrefsExist(ctx, BACKUP_FOLDER, SettingsHelper.i().getName());
           if( dbRet && prRet )ret = true;
       } catch (Exception e){LogHelper.logx(e);}
       return ret;
   }


    /**
     * Resolves the storage directory named after the app and appends the backup folder, for
     * example <storage dir>/backup; returns an empty string if anything throws.
     */
    public static String getBackupPath(Context ctx){
        String ret = "";
        try{
            File backupDir = new File(StorageHelper.getStorageDir(AppHelper.getAppName(ctx)), BACKUP_FOLDER);
            ret = backupDir.getPath();
        } catch (Exception e){LogHelper.logx(e);}
        return ret;
    }


}
