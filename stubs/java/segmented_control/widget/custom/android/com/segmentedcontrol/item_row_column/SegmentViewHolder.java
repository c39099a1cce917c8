// Stand-in for the segmented-control library's segment holder: the data of one segment and its
// 0-based row and column in the control.
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

public class SegmentViewHolder<D> {

    private final D segmentData;
    private final int row;
    private final int column;

    public SegmentViewHolder(D segmentData, int row, int column) {
        this.segmentData = segmentData;
        this.row = row;
        this.column = column;
    }

    public D getSegmentData() {
        return segmentData;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
