package com.pp.sdk.response;

import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * generic page data, any server response that has a list data should derive from this class.<br>
 * V is the item data type<br>
 */
public class ListData<V extends PPBaseBean> extends HttpResponse
{
	/** total item count */
	public int			totalCount;

	/** item count for each page */
	public int			itemCount;

	/** is the last page ? */
	public boolean		isLast;

	/** item data list */
	@SerializedName(value = "content")
	public List<V>		listData;

	/** offset of the next page */
	@SerializedName(value = "nextOffset")
	public int			nextOffset = -2;
	
	@SerializedName(value = "positionNo")
	public int numberFrom = -1;

   /** number of pages, computed from totalCount */
   public int pageCount;

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("PPListData [totalCount=");
		builder.append(totalCount);
		builder.append(", itemCount=");
		builder.append(itemCount);
		builder.append(", isLast=");
		builder.append(isLast);
		builder.append(", listData=");
		builder.append(listData);
		builder.append(",offset=");
		builder.append(nextOffset);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public boolean isEmpty()
	{
		if (listData == null || listData.isEmpty())
		{
			return true;
		}
		return false;
	}
}
