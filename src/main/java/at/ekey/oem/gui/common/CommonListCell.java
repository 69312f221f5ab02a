/*
 * A list row that keeps its title, text, image and delete-button settings in fields and builds its
 * views from them only when inflate is called. Constructors and setters change only the fields, so
 * a change shows after the next inflate. The image comes from a resource id or a bitmap. The bin
 * icon is visible exactly when a click listener for it is present.
 */
package at.ekey.oem.gui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.ekey.oem.R;

public class CommonListCell extends RelativeLayout
{
    private String   title  = "";
    private String   text   = "";
    private Bitmap   bmp    = null;
    /**
     * -1 marks that no drawable resource is set; any other value wins over bmp in inflate.
     */
    private int      resId  = -1;
    /**
     * Stored as View visibility constants so inflate can pass them straight to setVisibility.
     */
    private int      dividerVisible = View.GONE;
    private int      binVisible     = View.GONE;
    private boolean  inflated       = false;
    private OnClickListener binButtonListener = null;

    public CommonListCell(Context context)
    {
        super(context);
    }


    /**
     * Resource-image variant; a null binButtonListener leaves the bin icon hidden and no listener
     * stored.
     */
    public CommonListCell(Context context, int resId, String title, String text, boolean customDividerVisibility,
                          OnClickListener binButtonListener)
    {
        super(context);

        this.resId = resId;
        this.title = title;
        this.text  = text;
        dividerVisible = customDividerVisibility ? View.VISIBLE : View.GONE;
        
        if(binButtonListener != null)
        {
        	binVisible = View.VISIBLE;
        	this.binButtonListener = binButtonListener;
        }
        else
        {
        	this.binVisible = View.GONE;
        }
    }

    /**
     * Bitmap variant; resId stays -1, so inflate shows the bitmap if it is not null.
     */
    public CommonListCell(Context context, Bitmap bitmap, String title, String text, boolean customDividerVisibility,
                          OnClickListener binButtonListener)
    {
        super(context);

        this.bmp   = bitmap;
        this.title = title;
        this.text  = text;
        dividerVisible = customDividerVisibility ? View.VISIBLE : View.GONE;
        
        if(binButtonListener != null)
        {
        	binVisible = View.VISIBLE;
        	this.binButtonListener = binButtonListener;
        }
        else
        {
        	this.binVisible = View.GONE;
        }
    }


    public String getTitle()
    {
        return title;
    }


    public void setTitle(String title)
    {
        this.title = title;
    }


    public String getText()
    {
        return text;
    }


    public void setText(String text)
    {
        this.text = text;
    }
    

    public int getResId()
    {
		return resId;
	}


	public void setResId(int resId)
	{
		this.resId = resId;
	}


	/**
	 * Also updates binVisible, so passing null hides the bin icon at the next inflate.
	 */
	public void setBinButtonListener(OnClickListener binButtonListener)
	{
		this.binButtonListener = binButtonListener;
		
        if(binButtonListener != null)
        {
        	binVisible = View.VISIBLE;
        }
        else
        {
        	this.binVisible = View.GONE;
        }
	}


	public Bitmap getBmp()
    {
		return bmp;
	}


	public void setBmp(Bitmap bmp)
    {
		this.bmp = bmp;
	}


	public void setCustomDividerVisible(boolean visible)
    {
        dividerVisible = visible ? View.VISIBLE : View.GONE;
    }

    
    /**
     * Each call replaces what the cell shows with a new copy of cell_common, so a recycled cell
     * can be inflated again.
     */
    public void inflate()
    {
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cell_common, this, true);

        TextView titleTextView = (TextView) findViewById(R.id.cell_common_txt_title);
        titleTextView.setText(title);

        TextView descriptionTextView = (TextView) findViewById(R.id.cell_common_txt_text);
        descriptionTextView.setText(text);

        RelativeLayout dividerRelativeLayout = (RelativeLayout) findViewById(R.id.cell_common_divider);
        dividerRelativeLayout.setVisibility(dividerVisible);

        ImageView rowImageView = (ImageView) findViewById(R.id.cell_common_img);

        // The resource beats the bitmap: with resId 5 and a bitmap both set, only resource 5 is
        // shown; with neither, the image view keeps what the layout gives it.
        if (resId != -1)
        {
            rowImageView.setImageResource(resId);
        }
        else if (bmp != null)
        {
            rowImageView.setImageBitmap(bmp);
        }
        
        ImageView binImageView = findViewById(R.id.cell_common_access_delete);
        binImageView.setVisibility(binVisible);
        // The listener is attached to the new icon on every inflate, since the previous views were
        // removed.
        if(binButtonListener != null)
        {
        	binImageView.setOnClickListener(binButtonListener);
        }    
    }


    /**
     * Unlike inflate, it does not remove existing children; cell_empty is added alongside whatever
     * the cell already holds, and none of the stored fields are applied.
     */
    public void inflateEmptyCell()
    {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cell_empty, this, true);
    }
    
}
