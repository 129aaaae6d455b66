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
    public final void onTrackLoaded(ShoutcastMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
    
    @Override
    public final void onPathChanged(String path, int errorCode) {
        // Only codes -3 and -1 record the new path; every other code is ignored.
        switch (errorCode) {
        case -3:
        case -1: {
            this.this$0.lastPath = path;
        }
        default: {}
    }
}
}
