/*
 * Extends PartialContentResponse with the fields of a fuller content record. These are preview
 * availability and publisher URL text, plus long and short descriptions, each in a default form
 * and a Spanish (_es) form.
 */
package com.sun.cds.shopping.proxy.data;

public class ContentResponse extends PartialContentResponse {
        /**
         * Both are kept as raw strings; neither the availability value nor the URL is parsed here.
         */
        private String ItemPreviewsAvailable;
        private String ItemPublisherURL;

        public String getItemPreviewsAvailable() {
            return ItemPreviewsAvailable;
        }
        public void setItemPreviewsAvailable(String ItemPreviewsAvailable) {
            this.ItemPreviewsAvailable = ItemPreviewsAvailable;
        }
        public String getItemPublisherURL() {
            return ItemPublisherURL;
        }
        public void setItemPublisherURL(String ItemPublisherURL) {
            this.ItemPublisherURL = ItemPublisherURL;
        }
/*
* es (spanish) properties
*/
        private String longDesc_es;  
        /**
         * The _es descriptions are separate fields, so setting one language leaves the other
         * unchanged, and there is no fallback between them.
         */
        private String shortDescription_es;
        
        public String getLongDesc_es(){
            return longDesc_es;
        }
        public void setLongDesc_es(String longDesc_es){
            this.longDesc_es = longDesc_es;
        }
        public String getShortDescription_es(){
            return shortDescription_es;
        }
        public void setShortDescription_es(String shortDescription_es){
            this.shortDescription_es = shortDescription_es;
        }
        
 /*
* Additional properties
*/

        private String longDesc;
        /**
         * These are the default-language counterparts of the _es fields above; the inherited name
         * and name_es follow the same split.
         */
        private String shortDescription;
        
        public void setLongDesc(String longDesc){
            this.longDesc = longDesc;
        }
        public String getLongDesc(){
            return longDesc;
        }
        public void setShortDescription(String shortDescription){
            this.shortDescription = shortDescription;
        }
        public String getShortDescription(){
            return shortDescription;
        }
        
        
}
