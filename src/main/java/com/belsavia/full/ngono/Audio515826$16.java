/*
 * Receives the result of a Shoutcast info fetch for one audio item, passing a successful result
 * with the item to Audio515826.access$3300 and keeping the HTML of some failed responses on the
 * owning Audio515826.
 */
package com.belsavia.full.ngono;

final class Audio515826$16 implements ShoutcastInfoFetcher.ResultListener {

    Audio515826$16(Audio515826 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio515826.access$3300(this$0, item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the returned HTML in lastBadHtml; any other code is
        // ignored.
        if(responseCode == -3) {
            this$0.lastBadHtml = html;
        }
        else if(responseCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
    
    final Audio515826	this$0;
    final AudioItem	item;
}
