/*
 * Renders a mixed list of search results: UGCFollow entries become author rows and UGCSearchEntity
 * entries become hashtag rows. getDataItemViewType maps the entity class to view type 0 or 1,
 * onCreateItemView builds the matching item view inside a holder, and onBindItemView binds only
 * when the entity and holder types agree. Author rows get the keyword, source tag, shared image
 * options and click listener; hashtag rows get only the entity.
 */
package com.uc.vadda.ui.ugc.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.entity.ISearchEntity;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class SearchResultAdapter extends BaseRecyclerAdapter<ISearchEntity>{
  /**
   * Built once with buildPlaceholderOptions(0) and shared by every author row.
   */
  private DisplayImageOptions imageOptions;
  /**
   * Fixed at construction and passed to every author row bind.
   */
  private String searchKeyword;
  private String sourceTag;
  private View.OnClickListener clickListener;

  public SearchResultAdapter(String keyword, String sourceTag, View.OnClickListener listener) {
    this.searchKeyword = keyword;
    this.sourceTag = sourceTag;
    this.imageOptions = ImageLoaderManager.buildPlaceholderOptions(0);
    this.clickListener = listener;
  }

  @Override
  protected int getDataItemViewType(int position) {
    // UGCFollow is tested first, so it wins for an entity that is both; any other entity yields
    // -1.
    ISearchEntity entity = dataList.get(position);
    if (entity instanceof UGCFollow){
      return 0;
    } else if (entity instanceof UGCSearchEntity) {
      return 1;
    } else {
      return -1;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
    // The 0 and 1 here must match getDataItemViewType; any other type returns null.
    if (1 == viewType) {
      SearchHashTagItem hashTagItem = new SearchHashTagItem(parent.getContext());
      HashTagHolder holder = new HashTagHolder(hashTagItem);

      return holder;
    } else if (viewType == 0) {
      SearchAuthorItem authorItem = new SearchAuthorItem(parent.getContext());
      AuthorHolder holder = new AuthorHolder(authorItem);

      return holder;
    }
    return null;
  }

  @Override
  public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
    if (dataList == null || holder == null) {
      return;
    }

    // Both the holder and the entity type are checked, so a mismatched pair is left unbound
    // instead of failing a cast.
    if (holder instanceof AuthorHolder || holder instanceof HashTagHolder) {
      ISearchEntity entity = dataList.get(position);
      if (entity instanceof UGCFollow && holder instanceof AuthorHolder) {
        UGCFollow favor = (UGCFollow) entity;
        AuthorHolder authorHolder = (AuthorHolder) holder;
        authorHolder.item.bind(favor, position, searchKeyword, sourceTag, imageOptions, clickListener);

      } else if (entity instanceof UGCSearchEntity && holder instanceof HashTagHolder) {
        UGCSearchEntity searchEntity = (UGCSearchEntity) entity;
        HashTagHolder tagHolder = (HashTagHolder) holder;
        tagHolder.item.bind(searchEntity);
      }
    }
  }

  private static class AuthorHolder extends RecyclerView.ViewHolder {
    public SearchAuthorItem item;

    public AuthorHolder(View itemView) {
      super(itemView);
      // The cast means an AuthorHolder can only wrap a SearchAuthorItem; HashTagHolder likewise
      // requires a SearchHashTagItem.
      item = (SearchAuthorItem) itemView;
    }
  }

  private static class HashTagHolder extends RecyclerView.ViewHolder {
    public SearchHashTagItem item;

    public HashTagHolder(View itemView) {
      super(itemView);
      item = (SearchHashTagItem) itemView;
    }
  }
}
