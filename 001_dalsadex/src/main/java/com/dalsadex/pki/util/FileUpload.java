/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalsadex.pki.util;

public class FileUpload
{
}
