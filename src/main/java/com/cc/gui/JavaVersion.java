/*
 * Static graphics helpers: one turns on text and shape antialiasing, and the others decode an
 * image held in memory. When the class loads, the static block has ImageIO register the reader
 * plugins found on the classpath, so more formats than the built-in ones can be read. Decoding
 * picks a path from the format hint and returns null rather than throwing when it fails.
 */
package com.cc.gui;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class JavaVersion {
    private static final Logger LOGGER = Logger.getLogger(JavaVersion.class.getName());
    
    static {
        try {
            ImageIO.scanForPlugins();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to register image format plugins", e);
        }
    }
	/**
	 * The cast means a Graphics that is not a Graphics2D throws ClassCastException.
	 */
	public static void setAntialias(Graphics gin) {
		Graphics2D g = (Graphics2D)gin;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
							RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	
	/**
	 * A null or unlisted hint goes straight to the generic ImageIO read. For WEBP, a null result
	 * or an exception falls through to that same generic read. Each reset() rewinds to the
	 * stream's mark, so an earlier partial read never leaves it mid-way.
	 */
	public static Image bytesToImage(ByteArrayInputStream encodedImage, String format) {
		try {
            if (format != null && format.equalsIgnoreCase("SVG")) {
                try {
                    // readAllBytes uses up the stream, and reset rewinds it. FlatSVGIcon reads the
                    // data after it is decoded and re-encoded as UTF-8.
                    byte[] data = encodedImage.readAllBytes();
                    encodedImage.reset();
                    
                    String svgContent = new String(data, "UTF-8");
                    
                    ByteArrayInputStream svgStream = new ByteArrayInputStream(svgContent.getBytes("UTF-8"));
                    FlatSVGIcon svgIcon = new FlatSVGIcon(svgStream);
                    
                    return svgIcon.getImage();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to load SVG image", e);
                    return null;
                }
            } else if (format != null && format.equalsIgnoreCase("WEBP")) {
                try {
                    encodedImage.reset();
                    Image image = ImageIO.read(encodedImage);
                    if (image != null) {
                        return image;
                    } else {
                        LOGGER.log(Level.WARNING, "Failed to load WEBP image with ImageIO, format may not be supported");
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to load WEBP image", e);
                }
            }
            
            encodedImage.reset();
            // ImageIO.read gives null when no reader accepts the data, and that null is returned
            // as it is.
            return ImageIO.read(encodedImage);
		} catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to load image", e);
            return null;
        }
	}
	
	public static Image bytesToImage(ByteArrayInputStream encodedImage) {
		return bytesToImage(encodedImage, null);
	}


}
