window.pages = window.pages || {};
window.pages['home'] = {};
