/*
 * Lists three link kinds, each carrying its lowercase string form.
 */
package com.renvevex.libballyhooj.client.models

enum class LinkType(val linkString: String) {
    OTU("otu"),
    MHS("mhs"),
    TPI("tpi")
}
