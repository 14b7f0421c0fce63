// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (the SDK can't run here).
package com.facebook.ads;

public interface Ad {
    void destroy();
}
