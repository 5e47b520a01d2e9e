/*
 * Shows the user's download history and lets them open, pause, resume or delete entries. Records
 * come from two places: rows of the downloadTB table, and plain files in the "directsearch" folder
 * of external storage. Each file is checked against TaskRegistry to tell a running download from a
 * finished local file. Changes made while the screen is open are kept in memory and reach the
 * database only in onDestroy: urlRecordMap holds rows to write back and removedUrls holds rows to
 * delete. loadRecords must run before setupListeners, because the adapter is built over the list
 * it fills, and on the first launch both wait for the storage permission answer; a timer then asks
 * for a progress refresh once per second.
 */
package com.welberex.directsearch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import directsearch.adapter.SelectableRecordAdapter;
import app.data.FileIntentHelper;
import app.data.RecordDatabase;
import app.data.TaskRegistry;
import app.search.core.task.FileDownloadTask;

import com.welberex.directsearch.module.FileDownload;
import com.welberex.directsearch.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class DownloadRecordActivity extends BaseActivity
{
    /**
     * Shown in place of the list whenever records is empty.
     */
    private LinearLayout emptyView;
    private ListView recordList;
    private List<FileDownload> records = new ArrayList<>(); // 所有记录
    private Set<Integer> selectedPositions = new TreeSet<>(); // 选中的记录位置
    /**
     * Number of tasks in TaskRegistry at the last load or refresh; it caps how many downloading
     * rows one refresh pass looks at.
     */
    private int activeDownloadCount = 0;
    /**
     * Every record still in this map when the activity is destroyed is inserted into the database,
     * so pausing a download puts it here and resuming or deleting takes it out.
     */
    private Map<String, FileDownload> urlRecordMap = new LinkedHashMap<>(); // 下载列表中url与对应记录映射
    /**
     * Urls whose database rows are deleted in onDestroy; those deletes run after the inserts from
     * urlRecordMap.
     */
    private List<String> removedUrls = new ArrayList<>(); // 删除列表中url
    private boolean deleteMode = false; // 删除模式是否启动
    private SelectableRecordAdapter adapter;
    private PopupWindow deletePopup;
    /**
     * Last listing of the download folder taken by loadRecords; null when the folder could not be
     * listed.
     */
    private File[] downloadDirFiles;
    private ImageView deleteButton;
    /**
     * Static, so one preferences handle is shared by every instance; it is set in onCreate and
     * read again in onRequestPermissionsResult.
     */
    private static SharedPreferences prefs;
    /**
     * Created only once records are loaded and cancelled in onDestroy; stays null while the
     * first-launch permission request is pending.
     */
    private Timer refreshTimer; //UI刷新计时器
    private int sortIndex;

    // The refresh reads the records list and its row views, which the main thread changes, so the
    // timer hands it to the main thread.
    private final Runnable refreshOnMainThread = new Runnable()
    {
        @Override
        public void run()
        {
            refreshVisibleProgress();
        }
    };

    /**
     * Progress is drawn by the timer, so this receiver reloads the whole list only when the
     * finish_download extra marks the end of a download.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra("finish_download", false))
            {
                loadRecords();
            }
        }
    };

    /**
     * Rebuilds records from scratch: first the database rows, newest first, each also put into
     * urlRecordMap, then a record for each file in the download folder that is not already listed.
     * A file whose absolute path tags a running task is marked downloading and takes url, start
     * time, progress and sizes from the task; any other file is marked local with its modification
     * time and length. removedUrls is emptied, so calling this while the screen is open drops the
     * deletes it was holding.
     */
    private void loadRecords()
    {
        activeDownloadCount = TaskRegistry.tasks.size();
        records.clear();
        urlRecordMap.clear();
        removedUrls.clear();

        // Database rows start out as entries of urlRecordMap, so onDestroy writes them back unless
        // a delete or resume takes them out.
        ArrayList<FileDownload> queryRecords = RecordDatabase.getInstance(this).query("select * from downloadTB order by downloadTIME desc");
        for (FileDownload f : queryRecords)
        {
            urlRecordMap.put(f.getUrl(), f);
        }
        records.addAll(queryRecords);
        // Set once for the database rows alone and again after the folder scan; when the folder is
        // missing only this check applies and no sort happens.
        if (records.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.INVISIBLE);
        }


        File dir = new File(Environment.getExternalStorageDirectory(), "directsearch");
        if (dir.exists())
        {
            downloadDirFiles = dir.listFiles();
            if (downloadDirFiles != null)
            {
                for (File f : downloadDirFiles)
                {
                    if (!f.isDirectory())
                    {
                        // Skips a file when records already contains a record equal to one built
                        // from its bare file name.
                        if (!records.contains(new FileDownload(f.getName())))
                        {
                            FileDownload f1 = new FileDownload(f.getName());
                            // Tasks are tagged by the absolute path of their target file, the same
                            // key used by the pause, delete and refresh lookups.
                            FileDownloadTask task = TaskRegistry.findTaskByTag(f.getAbsolutePath());
                            if (task != null) //如果在下载队列中
                            {
                                f1.setDownloading(true);
                                f1.setLocal(false);
                                f1.setUrl(task.getUrl());
                                f1.setTime(task.getStartTime());
                                f1.setProgress(task.getProgress());
                                f1.setTotalSize(task.getTotalSize());
                                f1.setSavedProgress(task.getDownloadedBytes());

                            }
                            else
                            {
                                f1.setDownloading(false);
                                f1.setLocal(true);
                                f1.setTime(f.lastModified());
                                f1.setTotalSize((int) f.length());
                            }
                            f1.setFilePath(f.getAbsolutePath());
                            records.add(f1);
                        }
                    }
                }
            }
            if (records.size() == 0)
            {
                emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyView.setVisibility(View.INVISIBLE);
            }
            // Ordering comes from FileDownload's own comparison; positions in selectedPositions
            // and the list's row indexes refer to this sorted order.
            Collections.sort(records);
            // On the first load the adapter does not exist yet; setupListeners creates it over
            // this same list afterwards.
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Wires the delete button, row taps and checkbox selection; it creates the adapter over
     * records, so it has to follow loadRecords.
     */
    private void setupListeners()
    {
        deleteButton = findViewById(R.id.btn_delete);
        // 删除记录按钮点击事件
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The first press only switches the rows into checkable mode; the second press
                // deletes whatever was checked, or just leaves the mode if nothing was.
                if (!deleteMode) // 删除模式未启动
                {
                    adapter.setNormalMode(false);
                    adapter.setCheckable(true);
                    adapter.notifyDataSetInvalidated();
                    deleteMode = !deleteMode;
                }
                else // 删除模式开启
                {
                    if (selectedPositions.size() != 0) // 存在已选的记录
                    {
                        // The TreeSet iterates in ascending order, and records is only shortened
                        // after this loop, so each index still points at the record that was
                        // checked.
                        for (int i : selectedPositions)
                        {
                            FileDownload record = records.get(i);
                            if (urlRecordMap.containsKey(record.getUrl()))
                            {
                                // Database rows are deleted right away; the url also goes into
                                // removedUrls so onDestroy repeats the delete.
                                RecordDatabase.getInstance(DownloadRecordActivity.this).delete("downloadTB", "where downloadUrl='" + escapeSql(record.getUrl()) + "'");
                                urlRecordMap.remove(record.getUrl());
                                removedUrls.add(record.getUrl());
                            }
                            // The file is removed even for entries without a database row and even
                            // while its task is running; the task is then cancelled through its
                            // path tag.
                            new File(record.getFilePath()).delete();
                            // 将文件对应的下载task取消
                            FileDownloadTask task = TaskRegistry.findTaskByTag(record.getFilePath());
                            if (task != null)
                            {
                                task.cancel(true);
                            }
                            // Added for every deleted record, whether or not it was in
                            // urlRecordMap.
                            removedUrls.add(record.getUrl());
                            urlRecordMap.remove(record.getUrl());
                        }
                        // Every earlier removal shifts later rows down by one, so the n-th removal
                        // subtracts n-1: for checked positions 1, 3, 4 the calls remove index 1,
                        // then 3-1=2, then 4-2=2.
                        int i = -1;
                        for (int position : selectedPositions)
                        {
                            records.remove(position - ++i);
                        }

                        adapter.setNormalMode(true);
                        adapter.setCheckable(false);
                        adapter.notifyDataSetChanged();
                        // 如果没有记录
                        if (records.size() == 0)
                        {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            emptyView.setVisibility(View.INVISIBLE);
                        }

                        // Cleared here because the old indexes no longer match the shortened list.
                        selectedPositions.clear();
                        CommonUtil.showToast(DownloadRecordActivity.this, "文件已删除");
                    }
                    else
                    {
                        // Nothing was checked, so delete mode ends without touching records.
                        adapter.setNormalMode(true);
                        adapter.setCheckable(false);
                        adapter.notifyDataSetInvalidated();
                    }
                    deleteMode = !deleteMode;
                }
            }
        });
        // The adapter shares the records list itself, so later changes to records show up after a
        // notify call.
        adapter = new SelectableRecordAdapter(this, records);
        recordList.setAdapter(adapter);

        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In delete mode a tap flips only the row's checkbox; selectedPositions changes
                // through onSelectionChanged, not here.
                if (adapter.isCheckable())
                {
                    CheckBox checkBox = view.findViewById(R.id.download_record_delete_checkbox);
                    if (checkBox.isChecked())
                    {
                        checkBox.setChecked(false);
                    }
                    else
                    {
                        checkBox.setChecked(true);
                    }
                }
                else
                {
                    FileDownload record = records.get(position);
                    // 已下载的文件会打开阅读
                    if (record.isComplete())
                    {
                        // Finished files are opened in another app through the intent built by
                        // FileIntentHelper.
                        Intent intent = FileIntentHelper.createOpenIntent(new File(records.get(position).getFilePath()), DownloadRecordActivity.this);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    // 未下载完成的文件可以切换状态
                    else
                    {
                        ImageView iv = view.findViewById(R.id.download_status);
                        TextView tv = view.findViewById(R.id.download_speed);
                        if (!record.isDownloading())
                        {
                            // Resuming is refused while the registry already holds maxTasks tasks.
                            if (TaskRegistry.tasks.size() == TaskRegistry.maxTasks) // 最大下载队列占满
                            {
                                CommonUtil.showToast(DownloadRecordActivity.this, "下载数达最大限制");
                                return;
                            }
                            else
                            {
                                iv.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.stop_download));
                                tv.setText(record.getSpeedText());
                                record.setDownloading(true); // 切换下载状态
                                //恢复下载进度
                                if (new File(record.getFilePath()).exists())
                                {
                                    // Restores the saved progress from the map's copy of this
                                    // record when the partial file is still there; a missing file
                                    // restarts from zero.
                                    record.setProgress(urlRecordMap.get(record.getUrl()).getSavedProgress());
                                }
                                else
                                {
                                    record.setProgress(0);
                                }

                                // The new task starts from the record's saved byte count and total
                                // size, and later lookups find it by its file path.
                                FileDownloadTask task = new FileDownloadTask(DownloadRecordActivity.this, record.getTitle(), new File(record.getFilePath()), record.getTotalSize(), record.getSavedProgress());
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record.getUrl());
                                TaskRegistry.tasks.add(task);
                                // While the download runs, the record is kept out of urlRecordMap
                                // and its row is scheduled for deletion, so onDestroy does not
                                // store a stale paused row.
                                removedUrls.add(record.getUrl());
                                urlRecordMap.remove(record.getUrl());
                            }
                        }
                        else
                        {
                            record.setDownloading(false); // 切换下载状态
                            iv.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.start_download));
                            tv.setText("暂停");
                            // 找到下载的文件并停止task
                            FileDownloadTask task = TaskRegistry.findTaskByTag(record.getFilePath());
                            // No task for this path means there is nothing to stop; the row is
                            // left showing paused.
                            if (task == null)
                            {
                                return;
                            }

                            // Bytes are read before cancelling so the saved position is the last
                            // one the task reached.
                            record.setSavedProgress(task.getDownloadedBytes());
                            task.setPaused(true);
                            task.cancel(true);
                            TaskRegistry.tasks.remove(task);
                            // Moving the record back into urlRecordMap and off removedUrls makes
                            // onDestroy insert it as a paused download; remove drops only the
                            // first copy of the url.
                            urlRecordMap.put(record.getUrl(), record); // 添加到urlRecordMap中
                            removedUrls.remove(record.getUrl());
                        }
                    }
                }
            }
        });
        adapter.setSelectionListener(new SelectableRecordAdapter.SelectionListener()
        {
            @Override
            public void onSelectionChanged(int position, boolean checked)
            {
                if (checked)
                {
                    // Positions are those reported by the adapter; the TreeSet keeps them unique
                    // and ascending for the delete loop.
                    selectedPositions.add(position);
                }
                else
                {
                    selectedPositions.remove(position);
                }
            }
        });
    }

    /**
     * Updates only the rows on screen: for each visible downloading record it reads the task's
     * progress, moves the progress bar and shows the change since the last tick as a speed. The
     * whole pass ends early when a visible index lies past records, when more downloading rows are
     * met than tasks exist, or when a downloading row has no task.
     */
    @SuppressLint("SetTextI18n")
    private void refreshVisibleProgress()
    {
        // 列表或记录为空时直接返回
        if (recordList.getChildCount() == 0 || records.size() == 0)
        {
            return;
        }

        // Read again on each pass because tasks finish or start between ticks.
        activeDownloadCount = TaskRegistry.tasks.size(); // 活跃的task数量
        int i = 0;
        int firstVisibleItem = recordList.getFirstVisiblePosition();
        for (int order = recordList.getFirstVisiblePosition(); order <= recordList.getLastVisiblePosition(); order++)
        {
            if (order >= records.size())
            {
                return;
            }

            if (records.get(order).isDownloading()) // 该记录正在下载
            {
                i++;
                if (i > activeDownloadCount) // 已轮询了所有task，不用再比较了
                {
                    return;
                }

                FileDownloadTask task = TaskRegistry.findTaskByTag(records.get(order).getFilePath());
                if (task == null)
                {
                    return;
                }

                final int progress = task.getProgress();
                // Zero, or a value equal to the saved byte count, means nothing new since the task
                // started or resumed, so the row is skipped.
                if (progress == 0 || progress == records.get(order).getSavedProgress()) // 进度没有变动
                {
                    continue;
                }
                else
                { // 进度变动
                    // getChildAt counts from the first visible row, so list position 12 with 10 as
                    // the first visible position is child 2.
                    final View view = recordList.getChildAt(order - firstVisibleItem);
                    final ProgressBar progressBar = view.findViewById(R.id.download_progress);
                    final TextView speedView = view.findViewById(R.id.download_speed);


                    final int index = order;
                    // Posts a further step to the main thread; the values read above are captured
                    // as finals.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setProgress(progress);
                            // The row's progress is the one shown a tick (1000 ms) ago, so the
                            // difference is the bytes of the last second.
                            String text = Formatter.formatFileSize(DownloadRecordActivity.this, (progress - records.get(index).getProgress())) + "/s";
                            speedView.setText(text);
                            // Storing the new progress and text on the record makes the next tick
                            // measure from here and lets a redrawn row show the last speed.
                            records.get(index).setProgress(progress);
                            records.get(index).setSpeedText(text);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_download_record);
        // 注册下载任务消息
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download_progress_refresh");
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // arrive; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, intentFilter);

        deleteButton = findViewById(R.id.btn_delete);
        emptyView = findViewById(R.id.download_empty);
        recordList = findViewById(R.id.download_record_list);

        // Activity启动时先检查是否第一次调用下载功能
        prefs = PreferenceManager.getDefaultSharedPreferences(DownloadRecordActivity.this);
        // The flag reads true until the permission callback clears it.
        boolean isFirst = prefs.getBoolean("FirstDownload", true);
        // 第一次需要先申请读写权限
        if (isFirst)
        {
            CommonUtil.showToast(this, "为保证下载功能的正常使用，请对文件读写权限进行授权");
            // Loading, listeners and timer wait for onRequestPermissionsResult; until then adapter
            // is null and the list stays empty.
            CommonUtil.requestStoragePermission(DownloadRecordActivity.this);
        }
        else
        {
            loadRecords();
            setupListeners();
            // 启动刷新UI线程
            refreshTimer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    runOnUiThread(refreshOnMainThread);
                }
            };
            // The first refresh runs immediately, then every 1000 ms; the TimerTask runs on the
            // timer's thread and only posts refreshOnMainThread.
            refreshTimer.schedule(task, 0, 1000);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // 注销广播消息
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        // The timer is null when the permission request never completed.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
        }

        // 将下载到一半的记录放到数据库里
        for (FileDownload record : urlRecordMap.values())
        {
            // Persists each record left in urlRecordMap, which includes database rows loaded
            // earlier and downloads paused on this screen.
            RecordDatabase.getInstance(DownloadRecordActivity.this).insertRecord(record.getUrl(),
                    record.getFilePath(), record.getTitle(), record.getTotalSize(),
                    record.getSavedProgress(), record.getTime());
        }
        urlRecordMap.clear();
        // 从数据库删除记录
        for (String url : removedUrls)
        {
            // Runs after the inserts, so for a url present in both collections the delete is
            // applied last.
            RecordDatabase.getInstance(DownloadRecordActivity.this).delete("downloadTB", "where downloadUrl='" + escapeSql(url) + "'");
        }
        // 关闭数据库连接
        RecordDatabase.getInstance(DownloadRecordActivity.this).close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only request code 1 is handled; any other code is ignored.
        switch (requestCode)
        {
            case 1:
                // An interrupted request delivers empty arrays and decides nothing, so it is asked
                // again on the next launch.
                if (permissions.length > 0 && (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                {
                    // The flag is cleared whether or not the permission was granted, so later
                    // launches load directly without asking.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("FirstDownload", false);
                    editor.apply();
                    // Both outcomes load the list and start the timer; a denial only adds the
                    // reminder toast.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        loadRecords();
                        setupListeners();
                        // 启动刷新UI线程
                        refreshTimer = new Timer();
                        TimerTask task = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                runOnUiThread(refreshOnMainThread);
                            }
                        };
                        refreshTimer.schedule(task, 0, 1000);
                        break;
                    }
                    else
                    {
                        CommonUtil.showToast(this, "为保证下载功能的正常使用，请对文件读写权限进行授权");
                        loadRecords();
                        setupListeners();
                        // 启动刷新UI线程
                        refreshTimer = new Timer();
                        TimerTask task = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                runOnUiThread(refreshOnMainThread);
                            }
                        };
                        refreshTimer.schedule(task, 0, 1000);
                        break;
                    }
                }
                // Reached when the arrays are empty or the first permission is neither storage
                // permission; nothing is loaded on this launch.
                break;
            default:
                break;
        }
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value)
    {
        // Doubles each single quote so the url fits inside a quoted SQL literal, turning a'b into
        // a''b; a null value becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }
}
