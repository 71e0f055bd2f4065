<div class="page" id="${pageNameClean}">
<h1><i class="${pageIcon!}"></i> ${pageName}</h1>
<table data-instance="${instance!}" data-cube="${view.cube}" data-paging="${usePaging?c}">
<thead>
<#list tableHeaderElements![] as level><tr><th></th><#list level as head><th colspan="${head.rowspan}">${head.text}</th></#list></tr>
</#list>
</thead>
<tbody>
<tr><th></th><#list firstRowColumnElements![] as column><td data-elements="<#if useDBRs>${firstRowDbrElements[column?index]}<#else>${column}</#if>"></td></#list></tr>
</tbody>
</table>
</div>
