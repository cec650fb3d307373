/*
 * Holds four arrays of string identifiers, grouped as to update, download, post and delete. No
 * field has @Expose, so the class maps only through a Gson setup that does not require that
 * annotation, and a key missing from the input leaves its array null.
 */
package com.jalvonex.android.backend.models;

public class TodoResponseModel {
    
    private String[] toUpdate;
    
    private String[] toDownload;
    
    private String[] toPost;
    
    private String[] toDelete;
    
    public String[] getToUpdate() {
        return toUpdate;
    }
    
    public void setToUpdate(String[] toUpdate) {
        this.toUpdate = toUpdate;
    }
    
    public String[] getToDownload() {
        return toDownload;
    }
    
    public void setToDownload(String[] toDownload) {
        this.toDownload = toDownload;
    }
    
    public String[] getToPost() {
        return toPost;
    }
    
    public void setToPost(String[] toPost) {
        this.toPost = toPost;
    }
    
    public String[] getToDelete() {
        return toDelete;
    }
    
    public void setToDelete(String[] toDelete) {
        this.toDelete = toDelete;
    }  
}
