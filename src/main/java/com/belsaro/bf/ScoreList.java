/*
 * Shows the score entries passed in the launching intent's "list" extra as a ranked list, one
 * inflated row per entry. The adapter reads the shared mSia list for its count and rows, each
 * ScoreView fills itself from one ScoreInfo, and tapping a row opens Comment with that entry's id.
 * onCreate must load mSia before the adapter is attached, since getCount reads it.
 */
package com.belsaro.bf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ScoreList extends MyActivity {
	private LayoutInflater mInflater;
	private ArrayList<ScoreInfo> mSia;
	private ListView mScoreList;
	private ScoreListAdapter mScoreAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.scorelist);
		// Kept for ScoreView.initView, which inflates each row through it.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSia = getIntent().getExtras().getParcelableArrayList("list");
		mScoreList = (ListView) findViewById(R.id.scoreList);
		mScoreAdapter = new ScoreListAdapter(this);
		mScoreList.setAdapter(mScoreAdapter);
		mScoreList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mainIntent = new Intent(ScoreList.this, Comment.class);
				// The tapped position is the entry's index in mSia, the same index getView uses to
				// fill that row.
				mainIntent.putExtra("id", mSia.get(position).mId);
				ScoreList.this.startActivity(mainIntent);
			}
		});
		mScoreAdapter.notifyDataSetChanged();
	}

	private class ScoreListAdapter extends BaseAdapter {
		private Context mContext;

		public ScoreListAdapter(Context context) {
			mContext = context;
		}

		public boolean hasStableIds() {
			return true;
		}

		public int getCount() {
			return mSia.size();
		}

		public Object getItem(int position) {
			return mSia.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ScoreView pv;
			// A recycled row can only be a ScoreView returned by this method, so the cast holds
			// and only setData needs rerunning.
			if (convertView != null) {
				pv = (ScoreView) convertView;
			} else {
				pv = new ScoreView(mContext);
			}
			ScoreInfo ri = mSia.get(position);
			pv.setData(position, ri);
			return pv;
		}
	}

	private class ScoreView extends FrameLayout {
		private TextView nv;
		private TextView pv;
		private TextView commentv;
		private ImageView iv;
		public ScoreView(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context) {
			// Inflating with this view as root attaches the row layout inside the FrameLayout, so
			// the findViewById calls below search that attached layout.
			View view = mInflater.inflate(R.layout.scoreview, this);
			nv = (TextView) view.findViewById(R.id.scoreUser);
			pv = (TextView) view.findViewById(R.id.scoreMark);
			iv = (ImageView) view.findViewById(R.id.imgmode);
			commentv = (TextView) view.findViewById(R.id.scoreComment);
			pv.setTextColor(Color.WHITE);
			nv.setTextColor(Color.WHITE);
			commentv.setTextColor(Color.WHITE);
		}

		public void setData(int position, ScoreInfo si) {
			// Rank is position plus one, e.g. position 0 with name A shows "1 A".
			nv.setText(String.format("%d %s", (position + 1), si.mName));
			// A score of 5000 becomes "5000¥".
			pv.setText(si.mScore + "\u00a5");
			// Only mode 1 shows the mode icon; GONE also frees its space for every other mode.
			if (si.mMode == 1) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
			// Zero or negative counts fall through to the fixed zero label, so a count of -1 still
			// shows 0.
			if (si.mCommentct > 0) {
				commentv.setText(String.format("评论(%d)", si.mCommentct));
			} else {
				commentv.setText("评论(0)");
			}
		}
	}
}
