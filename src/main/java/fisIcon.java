import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

final class fisIcon extends Canvas implements ImageObserver
 {private transient Image m_image;       // Image to paint
  private transient int   m_width;       // Width of the image
  private transient int   m_height;      // Height of the image

  // Constructor.  
  fisIcon(Image image,int width,int height)
   {super();
    m_image=image;
    m_width=width;
    m_height=height;
    // The canvas is sized from the given dimensions, not from the image, so a wrong size crops or
    // pads it.
    resize(m_width,m_height);
   }

  // Paint method
  public void paint(Graphics g)
   {if(m_image!=null)
     {g.drawImage(m_image,0,0,this);}
   }

  // Image update - repaint and stop updates once the image is complete or has failed
  public boolean imageUpdate(Image image,
    int flags,int x,int y,int width,int height)
   {if((flags & (ALLBITS|ERROR))!=0)
     {repaint();
      // Returning false stops further update notifications for this image.
      return false;
     }
    // Keep receiving updates until the image finishes loading.
    return true;
   }

  // Get preferred size: the size of the image.
  public Dimension getPreferredSize()
   {return new Dimension(m_width,m_height);}

  // Minimum size: the same as the preferred size.
  public Dimension getMinimumSize()
   {return getPreferredSize();}
 }
