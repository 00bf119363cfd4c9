/*
 * Receives StreamInfoTask results for one AudioItem and passes them to the outer Audio529461
 * object; only error codes -3 and -1 keep the returned text in its lastBadHtml field.
 */
package com.belsavia.full.ngono;

final class Audio529461$16 implements StreamInfoTask.ResultListener
{
    final Audio529461 this$0;
    final AudioItem val$item;
    
    Audio529461$16(final Audio529461 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onItemError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onItemResult(final ShoutcastInfo shoutcastInfo) {
        Audio529461.access$3300(this.this$0, this.val$item, shoutcastInfo);
    }
}
