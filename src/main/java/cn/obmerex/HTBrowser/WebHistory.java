/*
 * Holds one date, title and URL row in its own LitePal table. It has the same shape as Bookmark,
 * and DataSupport supplies save() and the queries.
 */
package cn.obmerex.HTBrowser;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class WebHistory extends DataSupport {
    @Column(nullable = false)
    private int id;
    private String date;
    private String title;
    private String url;

    public void setId(int id){
        this.id=id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTitle(String title){
        this.title=title;
    }

    public void setUrl(String url){
        this.url=url;
    }

    public int getId(){
        return id;
    }

    public String getDate(){
        return date;
    }

    public String getTitle(){
        return title;
    }

    public String getUrl(){
        return url;
    }
}
