/*
 * One page of articles, with the Pagination that places it among all pages of the reply.
 */
package com.torlerex.android.model;

import java.util.List;

public class ArticlesPage {
    private List<Article> articles;
    private Pagination pagination;

    public List<Article> getArticles() {
        return articles;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
