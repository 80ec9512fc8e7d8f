package com.melsano.couple.photo.suit.editor.altymodels;

/**
 * Body of the GetAppUrl call, which nothing in the app makes; no member of it is read.
 */
public class GetAppUrlData {
}
