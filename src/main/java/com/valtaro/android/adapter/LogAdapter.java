/*
 * Keeps its own copy of the log lines for a RecyclerView and mirrors StatusLogger through the
 * LogListener callbacks. Those callbacks may come from any thread, so each one posts its change to
 * the main looper, where the adapter methods read the list. initialize must be called to register,
 * and StatusLogger then replays existing lines before new ones. clearLog goes through
 * StatusLogger, whose onClear callback empties this list.
 */
package com.valtaro.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtaro.android.logger.StatusLogger;

import java.util.ArrayList;
import java.util.List;

/** The log tab: StatusLogger's lines, following new ones on the main thread. */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LineHolder> implements StatusLogger.LogListener {
    /**
     * Changed only on the main thread through handler posts, so it needs no lock.
     */
    private final List<String> lines = new ArrayList<>();
    private final LinearLayoutManager layoutManager;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LogAdapter(LinearLayoutManager layoutManager, Context context) {
        this.layoutManager = layoutManager;
        this.context = context;
    }

    public void initialize() {
        StatusLogger.addLogListener(this);
    }

    public void clearLog() {
        StatusLogger.clearLog();
    }

    @Override
    public void newLog(String line) {
        handler.post(() -> {
            lines.add(line);
            notifyItemInserted(lines.size() - 1);
            // Scrolling to the new last index keeps the newest line in view.
            layoutManager.scrollToPosition(lines.size() - 1);
        });
    }

    @Override
    public void onClear() {
        handler.post(() -> {
            lines.clear();
            notifyDataSetChanged();
        });
    }

    @Override
    public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LineHolder(new TextView(context));
    }

    @Override
    public void onBindViewHolder(LineHolder holder, int position) {
        holder.text.setText(lines.get(position));
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    static class LineHolder extends RecyclerView.ViewHolder {
        final TextView text;

        LineHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
