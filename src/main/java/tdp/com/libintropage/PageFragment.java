/*
 * Shows one intro page with a background image and four buttons whose titles, target URLs, action
 * names and visibility are set through setters before the view is created. onCreateView copies
 * those values onto the inflated layout and wires each button to notifyClickIntroButton. That
 * method hands the clicked button's title, URL and action to the IntroButtonListener. The listener
 * is assigned from outside, as Pages.insert does, and must be set before any button is clicked.
 */
package tdp.com.libintropage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import tdp.com.libintropage.Interface.IntroButtonListener;

public class PageFragment extends Fragment {
    /**
     * All four buttons start visible; a false flag hides its button with GONE, so it also takes no
     * space in the layout.
     */
    private boolean btn1Visible = true;
    private boolean btn2Visible = true;
    private boolean btnBottomLeftVisible = true;
    private boolean btnBottomRightVisible = true;

    /**
     * Title, URL and action for each button are only stored here and read back when the view is
     * built and on click; the fragment itself does not interpret the URL or action.
     */
    private String btn1Title;
    private String btn1Url;
    private String btn1action;

    private String btn2Title;
    private String btn2Url;
    private String btn2action;

    private String btnBottomLeftTitle;
    private String btnBottomLeftUrl;
    private String btnBottomLeftaction;

    private String btnBottomRightTitle;
    private String btnBottomRightUrl;
    private String btnBottomRightaction;

    /**
     * Drawable resource id for the background; 0 means keep whatever the layout defines.
     */
    private int image = 0;

    /**
     * Receives all four button clicks; Pages sets itself here when the page is inserted.
     */
    private IntroButtonListener introButtonListener;


    public String getBtn1Title() {
        return btn1Title;
    }

    /**
     * Like every setter here, this only changes the field; titles and visibility reach the screen
     * at the next onCreateView, while URL and action are read at click time.
     */
    public void setBtn1Title(String btn1Title) {
        this.btn1Title = btn1Title;
    }

    public String getBtn1Url() {
        return btn1Url;
    }

    public void setBtn1Url(String btn1Url) {
        this.btn1Url = btn1Url;
    }

    public boolean isBtn1Visible() {
        return btn1Visible;
    }

    public void setBtn1Visible(boolean btn1Visible) {
        this.btn1Visible = btn1Visible;
    }

    public String getBtn2Title() {
        return btn2Title;
    }

    public void setBtn2Title(String btn2Title) {
        this.btn2Title = btn2Title;
    }

    public String getBtn2Url() {
        return btn2Url;
    }

    public void setBtn2Url(String btn2Url) {
        this.btn2Url = btn2Url;
    }

    public boolean isBtn2Visible() {
        return btn2Visible;
    }

    public void setBtn2Visible(boolean btn2Visible) {
        this.btn2Visible = btn2Visible;
    }

    public String getBtnBottomLeftTitle() {
        return btnBottomLeftTitle;
    }

    public void setBtnBottomLeftTitle(String btnBottomLeftTitle) {
        this.btnBottomLeftTitle = btnBottomLeftTitle;
    }

    public String getBtnBottomLeftUrl() {
        return btnBottomLeftUrl;
    }

    public void setBtnBottomLeftUrl(String btnBottomLeftUrl) {
        this.btnBottomLeftUrl = btnBottomLeftUrl;
    }

    public boolean isBtnBottomLeftVisible() {
        return btnBottomLeftVisible;
    }

    public void setBtnBottomLeftVisible(boolean btnBottomLeftVisible) {
        this.btnBottomLeftVisible = btnBottomLeftVisible;
    }

    public String getBtnBottomRightTitle() {
        return btnBottomRightTitle;
    }

    public void setBtnBottomRightTitle(String btnBottomRightTitle) {
        this.btnBottomRightTitle = btnBottomRightTitle;
    }

    public String getBtnBottomRightUrl() {
        return btnBottomRightUrl;
    }

    public void setBtnBottomRightUrl(String btnBottomRightUrl) {
        this.btnBottomRightUrl = btnBottomRightUrl;
    }

    public boolean isBtnBottomRightVisible() {
        return btnBottomRightVisible;
    }

    public void setBtnBottomRightVisible(boolean btnBottomRightVisible) {
        this.btnBottomRightVisible = btnBottomRightVisible;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }


    public String getBtn1action() {
        return btn1action;
    }

    public void setBtn1action(String btn1action) {
        this.btn1action = btn1action;
    }

    public String getBtn2action() {
        return btn2action;
    }

    public void setBtn2action(String btn2action) {
        this.btn2action = btn2action;
    }

    public String getBtnBottomLeftaction() {
        return btnBottomLeftaction;
    }

    public void setBtnBottomLeftaction(String btnBottomLeftaction) {
        this.btnBottomLeftaction = btnBottomLeftaction;
    }

    public String getBtnBottomRightaction() {
        return btnBottomRightaction;
    }

    public void setBtnBottomRightaction(String btnBottomRightaction) {
        this.btnBottomRightaction = btnBottomRightaction;
    }

    public void setIntroButtonListener(IntroButtonListener introButtonListener) {
        this.introButtonListener = introButtonListener;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; all
     * configuration comes from the setters.
     */
    public PageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_page, container, false);
        Button btn1 = (Button) rootView.findViewById(R.id.btn1);
        Button btn2 = (Button) rootView.findViewById(R.id.btn2);
        Button btnBottomLeft = (Button) rootView.findViewById(R.id.btnBottomLeft);
        Button btnBottomRight = (Button) rootView.findViewById(R.id.btnBottomRight);

        ImageView imageBg = (ImageView)rootView.findViewById(R.id.imageBg);

        // If a view reference is null, the NullPointerException is logged here and the remaining
        // title, visibility and image steps are skipped.
        try {
            btn1.setText(btn1Title);
            btn2.setText(btn2Title);
            btnBottomLeft.setText(btnBottomLeftTitle);
            btnBottomRight.setText(btnBottomRightTitle);



            // Only hides; a true flag leaves the layout's own visibility as it is.
            if (!btn1Visible) {
                btn1.setVisibility(View.GONE);
            }
            if (!btn2Visible)
                btn2.setVisibility(View.GONE);
            if (!btnBottomLeftVisible)
                btnBottomLeft.setVisibility(View.GONE);
            if (!btnBottomRightVisible)
                btnBottomRight.setVisibility(View.GONE);
            // Skipped for 0 so the layout's default background stays.
            if(image!=0)
                imageBg.setImageResource(image);
        }catch (NullPointerException e){
            Log.e("PageFragment",String.format("set value to view error : %s",e));
        }

        // Each button reports a fixed key that notifyClickIntroButton maps back to that button's
        // fields.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClickIntroButton("btn1");
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClickIntroButton("btn2");
            }
        });
        btnBottomLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClickIntroButton("btnBottomLeft");
            }
        });
        btnBottomRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClickIntroButton("btnBottomRight");
            }
        });
        return rootView;
    }

    // Passes the clicked button's title, url and action to the listener

    private void notifyClickIntroButton(String btnName) {
        // An unknown key does nothing. For "btn2" the listener gets btn2Title, btn2Url and
        // btn2action as they are at click time, so setter calls made after the view was built
        // still change what a click reports.
        switch (btnName) {
            case "btn1":
                // introButtonListener is used without a check, so setIntroButtonListener must have
                // been called before the first click.
                introButtonListener.onButton1ClickListener(btn1Title, btn1Url,btn1action);
                break;
            case "btn2":
                introButtonListener.onButton2ClickListener(btn2Title, btn2Url,btn2action);
                break;
            case "btnBottomLeft":
                introButtonListener.onButtonBottomLeftClickListener(btnBottomLeftTitle, btnBottomLeftUrl,btnBottomLeftaction);
                break;
            case "btnBottomRight":
                introButtonListener.onButtonBottomRightClickListener(btnBottomRightTitle, btnBottomRightUrl,btnBottomRightaction);
                break;
            default:
                break;
        }
    }
}
