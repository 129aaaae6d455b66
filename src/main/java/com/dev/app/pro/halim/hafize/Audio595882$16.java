package com.dev.app.pro.halim.hafize;

final class Audio595882$16 implements MetadataFetchTask.LoadCallback
{
    final Audio595882 this$0;
    final AudioItem val$item;
    
    Audio595882$16(Audio595882 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
    
    @Override
    public final void onError(String path, int errorCode) {
        // Only codes -3 and -1 record the path, in lastBadHtml, where the screen reads it (it was
        // written to lastPath, which nothing reads); every other code is ignored.
        switch (errorCode) {
        case -3:
        case -1: {
            this.this$0.lastBadHtml = path;
        }
        default: {}
    }
}
}
