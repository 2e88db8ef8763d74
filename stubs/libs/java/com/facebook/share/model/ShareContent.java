// Stand-in for the Facebook SDK's ShareContent (Facebook's sharing service cannot be reached from
// this host): the base of what ShareDialog shares.
package com.facebook.share.model;

public abstract class ShareContent {
}
