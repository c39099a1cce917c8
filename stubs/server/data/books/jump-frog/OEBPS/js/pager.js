// Stand-in for the page script object of Frog books: the player asks it for the page number.
var PubCoder = {
    getCurrentPageNumber: function () {
        return document.body.getAttribute("data-page");
    }
};
