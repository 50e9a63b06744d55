/*
 * Design-app subclass of OnlineGallery that adds no behavior of its own.
 */
package com.dalvetec.design;

import com.dalvetec.infinitestudio.OnlineGallery;

public class DesignOnlineGallery extends OnlineGallery {
}
