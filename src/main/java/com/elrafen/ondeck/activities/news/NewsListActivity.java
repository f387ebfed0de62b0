/*
 * Lists news items that are not deleted, newest first, using a managed join over id, title, date,
 * first photo and a posted flag, with alternating row backgrounds. Each time the screen reaches
 * the top, the query and adapter are rebuilt. Users who may edit news get the add button; other
 * users see a plain title. Tapping a row loads that News by the row id and opens ViewNewsActivity.
 * Adding opens EditNewsActivity on a fresh, unsaved News.
 */
package com.elrafen.ondeck.activities.news;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.News;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class NewsListActivity extends NestedActivity implements AdapterView.OnItemClickListener
{

	ListView newsList = null;
	POM pom;
	ManagedResultSetAdapter<ObjectArrayResultRow> adapter;
	Button addNewsButton;
	TUTextView title;	
	
	public NewsListActivity(POM pom, OnDeckTabActivity activity, ViewGroup root)
	{
		super(activity, R.layout.news_list,root);
		this.pom = pom;
	}

	@Override
	public void populateView(View v)
	{
		newsList = (ListView)v.findViewById(R.id.news_list_list);
		title = (TUTextView)findViewById(R.id.title);
		addNewsButton = (Button) v.findViewById(R.id.news_list_add_news_button);
		// The empty-state view shows while the list has no rows.
		newsList.setEmptyView(findViewById(R.id.news_list_empty));
	}
	
	public void addNews(View v)
	{		
		// The new News is handed over unsaved; EditNewsActivity stores it only when the user saves
		// with a title and body.
		this.startNestedActivity(new EditNewsActivity(pom, new News(pom, true), this.getActivity(), this.getRootViewGroup()));
	}
	
	@Override
	public void onActivityCameToTop()
	{
		super.onActivityCameToTop();
	
		if (MainMenu.getActiveUser().canEditNews())
		{
			// Editors see the add button in place of the title.
			title.setVisibility(View.GONE);
			addNewsButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					addNews(v);
					
				}
			});
		}
		else
		{
			addNewsButton.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
		}

		// A fresh result set and adapter on every return means items saved or deleted in nested
		// screens appear in the list.
		makeAdapter(makeResultSet());
		newsList.setAdapter(adapter);
		newsList.setOnItemClickListener(this);	
	}
	
	private void makeAdapter(ManagedResultSet<ObjectArrayResultRow> result) {
		// DB.news.id is given to the adapter, and onItemClick looks up News.ID by the id the list
		// reports.
		adapter = new ManagedResultSetAdapter<ObjectArrayResultRow>(this.getActivity(),pom,R.layout.news_list_row, DB.news.id, result);
		adapter.setHighlighter(new AlternatingBGColorHighlighter());
	}

	private ManagedResultSet<ObjectArrayResultRow> makeResultSet()
	{
		ObjectManagedJoin join = new ObjectManagedJoin();
		join.setColumns(DB.news.id, DB.news.title, DB.news.newsDate, DB.news.photo1, DB.news.postedOnFacebook);
		join.setCondition(DB.news.isDeletedCriteria(false));
		join.setOrder(DB.news.newsDate.orderDesc());
		return pom.getManagedResult(join);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		News item = new News(null, false);
		// A row whose item can no longer be found opens nothing.
		if (pom.findAny(item, News.ID, id))
		{
			ViewNewsActivity viewer = new ViewNewsActivity(pom, item, getActivity(), this.getRootViewGroup());
			this.startNestedActivity(viewer);
		}		
	}
}
