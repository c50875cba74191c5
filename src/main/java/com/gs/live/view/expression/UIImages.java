/*
 * Resolves view icons by key: plugin-relative paths under icons/hpec go to a factory built on this
 * plugin, and every other key goes to CDT's shared image lookup.
 */
package com.gs.live.view.expression;

import com.gs.live.TestPlugin;

import org.eclipse.cdt.ui.CDTSharedImages;
import org.eclipse.cdt.ui.SharedImagesFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class UIImages extends CDTSharedImages{

    /**
     * Each constant is a plugin-relative path and also the lookup key, and each starts with
     * icons/hpec, so both getters route it to the plugin's own factory.
     */
    public static final String ICON_ADD = "icons/hpec/correction_add.gif";
    public static final String ICON_ENABLE = "icons/hpec/enabled_co.gif";
    public static final String ICON_DISABLE = "icons/hpec/disabled_co.gif";
    public static final String ICON_REFRESH = "icons/hpec/refresh.png";
    public static final String ICON_DEL = "icons/hpec/delete.png";
    public static final String ICON_REFRESH_ALL = "icons/hpec/refreshAllTime.png";
    public static final String ICON_DEL_ALL = "icons/hpec/deleteAll.png";
    public static final String ICON_UP = "icons/hpec/up.png";
    public static final String ICON_DOWN = "icons/hpec/down.png";
    public static final String ICON_RELAUNCH = "icons/hpec/relaunch.png";

    public static final String ICON_CHART = "icons/hpec/linechart.png";
    public static final String ICON_REDO = "icons/hpec/redo.png";
    public static final String ICON_FORMAT = "icons/hpec/format.png";

    public static final String ICON_LIVE_ARM16 = "icons/hpec/hpec-liveview-arm-16.png";
    public static final String ICON_LIVE_DSP16 = "icons/hpec/hpec-liveview-dsp-16.png";
    public final static String ICON_LIVE16 = "icons/hpec/hpec-liveview-16.png";
    public final static String ICON_GRAPH16 = "icons/hpec/hpec-livegraph-16.png";

    public static final String ICON_VAR_AGGR = "icons/hpec/var_aggr.gif";
    public static final String ICON_VAR_SIMPLE = "icons/hpec/var_simple.gif";
    public static final String ICON_VAR_LOCAL = "icons/hpec/variable_local_obj.gif";
    public static final String ICON_VAR_EXP = "icons/hpec/watch_exp.gif";
    public static final String ICON_FIX = "icons/hpec/quickfix.png";
    public static final String ICON_EXPORT_CSV = "icons/hpec/csv.png";

    /**
     * Created once when the class initializes, so TestPlugin.getDefault() must already be
     * available by the first use of UIImages.
     */
    private static SharedImagesFactory _imagesFactory = new SharedImagesFactory(TestPlugin.getDefault());

    public static Image getImage(String key)
    {
        // The prefix check is case-sensitive and has no trailing slash, so ICON_ADD takes this
        // branch; a null key throws a NullPointerException here.
        if(key.startsWith("icons/hpec")){
            return  _imagesFactory.getImage(key);
        }
        // Every other key is passed unchanged to CDT's shared image lookup.
        return  CDTSharedImages.getImage(key);
    }

    public static ImageDescriptor getImageDescriptor(String key)
    {
        // Same routing as getImage, so an image and its descriptor for one key come from the same
        // source.
        if(key.startsWith("icons/hpec")){
            return  _imagesFactory.getImageDescriptor(key);
        }
        return  CDTSharedImages.getImageDescriptor(key);
    }

}
