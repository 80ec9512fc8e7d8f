package com.melsano.couple.photo.suit.editor.altymodels;

/**
 * One entry of the app list that GetAppListBack answers, which nothing in the app asks for; no
 * member of it is read.
 */
public class altyBack_Subclass {
}
