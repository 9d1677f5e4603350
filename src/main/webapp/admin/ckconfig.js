/*
 * CKEditor custom configuration for the HTML template and login message editors.
 * Served through CKConfigServlet (/admin/ckconfig.js), which fills in $protocol, $hostName and $port.
 */
CKEDITOR.editorConfig = function(config) {
	config.baseHref = '$protocol://$hostName:$port/surveyor/';
	config.contentsCss = ['$protocol://$hostName:$port/surveyor/style.css', '$protocol://$hostName:$port/surveyor/user.css'];
	config.stylesSet = 'surveyor:$protocol://$hostName:$port/surveyor/admin/ckstyles.js';
	config.allowedContent = true;
	config.fullPage = false;
	config.height = 400;
};
