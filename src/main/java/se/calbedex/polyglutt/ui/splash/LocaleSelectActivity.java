/*
 * Lets the user pick an interface language from those offered by the selected service. The offered
 * codes are matched against a hard-coded table of codes and display names, and the result fills a
 * vertical RecyclerView through LocaleSelectAdapter. When no service is selected, only English is
 * offered. Tapping a row sets the UI language, refreshes localized categories and the
 * language-code map in ILTAPI, and then starts the bookshelf activity.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.LocaleInfo;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.Theme;

public class LocaleSelectActivity extends AppCompatActivity
{
    /**
     * These views and lists are filled in onCreate, and localeList is handed to the adapter by
     * reference.
     */
    RecyclerView recyclerView;
    RecyclerView.LayoutManager recyclerViewlayoutManager;
    LocaleSelectAdapter localeSelectAdapter;
    List<LocaleInfo> localeList;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        setTheme(Theme.getFullscreenTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locale_select);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        // The list must be built before the adapter is created, because the adapter keeps this
        // list reference.
        refreshLocaleList();
        recyclerView = findViewById(R.id.locale_recycler_view);
        // Declaring a fixed size lets the RecyclerView skip relayout of itself when item contents
        // change.
        recyclerView.setHasFixedSize(true);
        recyclerViewlayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, /*reverse*/false );
        recyclerView.setLayoutManager(recyclerViewlayoutManager);
        // This adds an elastic bounce when the list is pulled past either end.
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        localeSelectAdapter = new LocaleSelectAdapter(this, recyclerView, localeList);
        recyclerView.setAdapter(localeSelectAdapter);

        localeSelectAdapter.setOnClickListener(new LocaleSelectAdapter.OnClickListener()
        {
            @Override
            public void onClick(LocaleInfo localeInfo)
            {
                // Rapid repeat taps are ignored, so the bookshelf is not started twice.
                if (ILTApplication.shouldPreventDoubleClick())
                {
                    return;
                }
                startBookShelfActivityWithLocale(localeInfo);
            }
        });
    }

    private void startBookShelfActivityWithLocale(LocaleInfo localeInfo)
    {
        // The language is set first, and the two ILTAPI refreshes and the bookshelf start run
        // after it in this order.
        ILTApplication.setUILanguage(this, localeInfo.code);
        ILTAPI.getInstance().localizeCategories();
        ILTAPI.getInstance().updateLanguagesCodeMap();
        ILTApplication.startBookShelfActivity(this, true);
    }

    protected void refreshLocaleList()
    {
        // selectedService is read from shared static state on ILTApplication.
        if (ILTApplication.selectedService != null)
        {
            this.localeList = this.getAvailableUILanguagesInLanguagesCodeArray(ILTApplication.selectedService.availableUILanguages);
        }
        else
        {
            // With no service selected, the list falls back to English only.
            this.localeList = this.getAvailableUILanguagesInLanguagesCodeArray(new String[]{"en"});
        }
    }

    protected List<LocaleInfo> getAllAvailableUILanguages()
    {
        // A new list is built on every call, so callers may modify the result.
        List<LocaleInfo> locales = new ArrayList<>();

        locales.add(new LocaleInfo("en", "English"));
        locales.add(new LocaleInfo("en-GB", "English (UK)"));
        locales.add(new LocaleInfo("de", "Deutsch"));
        locales.add(new LocaleInfo("sv", "Svenska"));
        locales.add(new LocaleInfo("se", "Davvisámegiella"));
        locales.add(new LocaleInfo("fi", "Suomi"));
        locales.add(new LocaleInfo("no", "Norsk (bokmål)"));
        locales.add(new LocaleInfo("nn", "Norsk (nynorsk)"));
        locales.add(new LocaleInfo("fr", "Français"));

        return locales;
    }

    /**
     * The result follows the order of the input codes, and codes missing from the table are
     * dropped. For example, {"sv","xx","en"} gives Svenska and then English. Matching is exact and
     * case-sensitive, so "EN" matches nothing and "en-GB" never matches "en". A code that appears
     * twice in the input is listed twice.
     */
    protected List<LocaleInfo> getAvailableUILanguagesInLanguagesCodeArray(String[] languages)
    {
        List<LocaleInfo> all = getAllAvailableUILanguages();
        List<LocaleInfo> result = new ArrayList<>();

        for (String language : languages)
        {
            for (LocaleInfo item : all)
            {
                if (language.equals(item.code))
                {
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    private void checkOverscroll()
    {
        // If not enough content is available to scroll, disable overscroll (clamping)
        final Runnable disableOverscroll = new Runnable()
        {
            @Override
            public void run()
            {
                // This compares the horizontal scroll range with the view's width and disables
                // overscroll when the content fits.
                if (recyclerView.computeHorizontalScrollRange() <= recyclerView.getWidth())
                {
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
            }
        };

        // The 100 ms delay lets layout run first, so that the range and width are measured values.
        recyclerView.postDelayed(disableOverscroll, 100);
    }

    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback)
    {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;
        messageBoxFragment.setCallback(callback);

        // show(transaction, tag) adds the fragment and commits the transaction itself.
        messageBoxFragment.show(transaction, MessageBoxFragment.TAG);
    }

    /**
     * This delegates to the ILTOpenId singleton.
     */
    public boolean hasInternetConnection()
    {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    /**
     * This delegates to the ILTOpenId singleton.
     */
    public boolean hasValidAccessToken()
    {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void debug_log(String msg)
    {
        Log.d(this.getClass().getSimpleName(), msg);
    }
}
