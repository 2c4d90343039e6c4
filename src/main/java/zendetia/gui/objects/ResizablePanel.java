/*
 * A BorderLayout panel that wraps one component in its center and carries data about one feed:
 * URL, short and complete names, website, HTML text, a list of error strings and a list of
 * NewsItems, all through plain getters and setters. Its minimum size is fixed at 1x1, so layouts
 * that honour minimum sizes can shrink it almost to nothing.
 */
package zendetia.gui.objects;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JPanel;

public class ResizablePanel extends JPanel {
	private static final long serialVersionUID = -5648282246320282560L;
	private URL url;
	private String name;
	private String website;
	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	private String cname;
	private String html;
	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}


	private ArrayList<String> errori = new ArrayList<String>();
	
	/**
	 * Package-private, so classes in this package can reach it without the getter; setRaccolta
	 * replaces the list reference rather than copying items into it.
	 */
	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	
    public ArrayList<String> getErrori() {
		return errori;
	}


	public void setErrori(ArrayList<String> errori) {
		this.errori = errori;
	}


	public ArrayList<NewsItems> getRaccolta() {
		return Raccolta;
	}


	public void setRaccolta(ArrayList<NewsItems> raccolta) {
		Raccolta = raccolta;
	}


	private Dimension mMinDim = new Dimension(1, 1);
    
    /**
     * The wrapped component fills the whole panel because it is the only child, placed in the
     * CENTER region.
     */
    public ResizablePanel(Component aWrapThisComponent) {
        super(new BorderLayout());
        add(aWrapThisComponent, BorderLayout.CENTER);
    }

    public String getName() {
        return name;
    }
    
    /**
     * Overrides Component.setName without calling super, so the value lives only in this class's
     * field and Component's own name property change is not fired.
     */
    public void setName(String x) {
        name = x;
    }
    public String getCompleteName() {
        return cname;
    }
    
    public void setCompleteName(String x) {
        cname = x;
    }
    
    
    public URL getUrl() {
        return url;
    }
    
    public void setUrl(URL x) {
        url = x;
    }
    
    
    /**
     * Returns the same Dimension instance on every call, so a caller that changes its width or
     * height changes this panel's minimum too.
     */
    public Dimension getMinimumSize() {
        return mMinDim;
    }
}
