/*
 * Sizes a child-mode book cover from its cover size code: the height is totalNumberOfBooks and the
 * width is that value times 0.7 for "s", 0.75 for "m" and 0.8 for "l", null or any other code,
 * truncated to an int.
 */
package se.calbedex.polyglutt.ui.childmode;

import android.util.Size;
import android.view.View;

import androidx.annotation.NonNull;

import se.calbedex.polyglutt.ui.bookshelf.BookShelfItemViewHolder;

public class ChildModeItemViewHolder extends BookShelfItemViewHolder {

    public ChildModeItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected Size sizeForBookWithCoverSizeWithTotalNumberOfBooks(String coverSize, int totalNumberOfBooks) {
        if (coverSize == null) {
            return new Size((int)(totalNumberOfBooks*0.8f), totalNumberOfBooks);
        }
        switch (coverSize) {
            case "s":
                // For example, 100 with "s" gives 70 by 100, and 101 with "m" gives 75 by 101
                // because 75.75 truncates.
                return new Size((int)(totalNumberOfBooks*0.7f), totalNumberOfBooks);
            case "m":
                return new Size((int)(totalNumberOfBooks*0.75f), totalNumberOfBooks);
            case "l":
                return new Size((int)(totalNumberOfBooks*0.8f), totalNumberOfBooks);
        }
        return new Size((int)(totalNumberOfBooks*0.8f), totalNumberOfBooks);
    }

}
