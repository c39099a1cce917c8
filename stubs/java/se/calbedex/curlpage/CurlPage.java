// Stand-in for the page-curl library's page: holds the two views of one sheet (front and back),
// which CurlPageView draws. No textures, no curl.
package se.calbedex.curlpage;

import android.view.View;

public class CurlPage {

    View frontView;
    View backView;

    public void setFrontView(View view) {
        frontView = view;
    }

    public void setBackView(View view) {
        backView = view;
    }
}
