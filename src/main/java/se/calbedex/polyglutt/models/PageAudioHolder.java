/*
 * Groups the audio file path for a page with the SMIL clips timed against it, plus the side of the
 * book it belongs to. The constructor does not set the side, which stays null until setBookSide is
 * called; the clip list has no setter.
 */
package se.calbedex.polyglutt.models;

import java.util.List;

public class PageAudioHolder {
    private List<SmilAudioText> smilAudioTexts;
    private String audioPath;
    private Book.BookSide bookSide;

    public PageAudioHolder(String audioPath, List<SmilAudioText> smilAudioTexts) {
        this.smilAudioTexts = smilAudioTexts;
        this.audioPath = audioPath;
    }

    public List<SmilAudioText> getSmilAudioTexts() {
        return smilAudioTexts;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public Book.BookSide getBookSide() {
        return bookSide;
    }

    public void setBookSide(Book.BookSide bookSide) {
        this.bookSide = bookSide;
    }
}
