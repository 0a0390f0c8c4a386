/*
 * Callback for a remote info request about one item; stats are passed with the item to
 * Audio306516.access$3300, and errors are filtered by code.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

final class Audio306516$16 implements RemoteInfoTask.Callback {
    final Audio306516 owner;
    final AudioItem item;

    Audio306516$16(Audio306516 audio306516, AudioItem item2)
    {
        owner = audio306516;
        item = item2;
    }

    @Override
    public final void onStats(ListenerStats listenerstats)
    {
        Audio306516.access$3300(owner, item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 store the text in owner.lastBadHtml and fall into the empty case 0;
        // every other code returns with no effect.
        switch (i) {
        default:
        	return;
        
            case -3:         	
        	    case -1:	
        		owner.lastBadHtml=s;
        	
        	    case 0:
        	   
        	
        }
    }
}
