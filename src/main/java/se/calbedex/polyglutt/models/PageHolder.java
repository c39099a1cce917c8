/*
 * Ties an ILTWebView to the SMIL clips and audio holder of the page it shows. The clip list starts
 * empty and is handed out by reference, so callers fill it directly; the web view is null when the
 * no-arg constructor is used.
 */
package se.calbedex.polyglutt.models;

import java.util.ArrayList;

import se.calbedex.polyglutt.ui.reader.ILTWebView;

public class PageHolder {
    private ILTWebView iltWebView;
    private ArrayList<SmilAudioText> smilAudioText = new ArrayList<>();

    private PageAudioHolder pageAudioHolder;

    public PageAudioHolder getPageAudioHolder() {
        return pageAudioHolder;
    }

    public void setPageAudioHolder(PageAudioHolder pageAudioHolder) {
        this.pageAudioHolder = pageAudioHolder;
    }

    public PageHolder() {}

    public PageHolder(ILTWebView iltWebView) {
        this.iltWebView = iltWebView;
    }

    public ILTWebView getIltWebView() {
        return iltWebView;
    }

    public ArrayList<SmilAudioText> getSmilAudioText() {
        return smilAudioText;
    }

}
