/*
 * Receives the Shoutcast info lookup for one AudioItem and hands the result to the Audio529466
 * activity to show. On error, only codes -1 and -3 keep the returned HTML, in
 * activity.lastBadHtml; other codes are dropped.
 */
package com.belsavia.full.ngono;

final class ShoutcastInfoCallback
implements ShoutcastInfoFetcher.ResultListener
{
	final Audio529466 activity;
	final AudioItem item;

	@Override
	public final void onResult(ShoutcastInfo sci)
	{
		activity.showShoutcastInfo(item, sci);
	}

	@Override
	public final void onError(String bad_html, int error_code)
	{
		// Only these error codes keep the returned HTML
		switch(error_code)
		{
		default:
			return;

		case -3: 
		case -1: 
			break;
		}
		activity.lastBadHtml = bad_html;
	}

	ShoutcastInfoCallback(Audio529466 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
